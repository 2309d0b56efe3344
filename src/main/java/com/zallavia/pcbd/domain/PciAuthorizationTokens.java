package com.zallavia.pcbd.domain;

/**
 * The Office 365 tokens of a user, stored in the pciAuthorizationTokens collection.
 */
public class PciAuthorizationTokens {

	private String userId;
	private String refreshToken;
	private String accessToken;

	public String getUserId() {
		return userId;
	}

	public String getRefreshToken() {
		return refreshToken;
	}
}
