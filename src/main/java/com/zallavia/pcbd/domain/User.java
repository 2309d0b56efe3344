package com.zallavia.pcbd.domain;

import org.springframework.data.annotation.Id;

/**
 * A user of a cloud, stored in the user collection and embedded in devices and backup batches.
 */
public class User {

	@Id
	private String userId;
	private String userName;
	private String emailId;
	private String displayName;
	private boolean admin;
	private boolean legalHold;
	/** in GB, 0 for the cloud's default */
	private long sizeAllowed;
	private boolean deleted;
	/** in ms, 0 for never */
	private long autoDeleteOn;

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getEmailId() {
		return emailId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public boolean isAdmin() {
		return admin;
	}

	public long getSizeAllowed() {
		return sizeAllowed;
	}
}
