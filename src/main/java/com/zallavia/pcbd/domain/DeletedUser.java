package com.zallavia.pcbd.domain;

/**
 * A user marked deleted, read from the user collection.
 */
public class DeletedUser {

	private String userName;

	public String getUserName() {
		return userName;
	}
}
