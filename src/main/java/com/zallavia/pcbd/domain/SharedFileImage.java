package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

/**
 * A shared file, stored in the sharedFileImage collection.
 */
public class SharedFileImage {

	private ObjectId id;
	private String cloudName;
	private String userName;
	private String devicePath;
	private String fileName;
	/** in ms, 0 for never */
	private long validUntil;

	public ObjectId getId() {
		return id;
	}

	public String getUserName() {
		return userName;
	}

	public String getDevicePath() {
		return devicePath;
	}

	public String getFileName() {
		return fileName;
	}

	public long getValidUntil() {
		return validUntil;
	}
}
