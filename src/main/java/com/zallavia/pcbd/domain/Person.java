package com.zallavia.pcbd.domain;

/**
 * A person of the LDAP directory.
 */
public class Person {

	private String displayName;

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
}
