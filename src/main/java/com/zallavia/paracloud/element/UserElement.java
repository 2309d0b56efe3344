package com.zallavia.paracloud.element;

/**
 * A user as the user collection holds it.
 */
public class UserElement {

	private String userName;
	private String emailId;
	private boolean admin;

	public String getUserName() {
		return userName;
	}

	public String getEmailId() {
		return emailId;
	}

	public boolean isAdmin() {
		return admin;
	}
}
