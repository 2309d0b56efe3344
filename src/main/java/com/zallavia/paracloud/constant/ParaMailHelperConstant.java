/*
 * Exposes the paracloud.url setting to mail code, read through PCHelperConstant so a system
 * property can override it.
 */
package com.zallavia.paracloud.constant;

/**
 * The settings that mails use.
 */
public final class ParaMailHelperConstant {

	private ParaMailHelperConstant() {}

	public static String getPropertyFileValueParacloudUrl() {
		return PCHelperConstant.getPropertyFileValue("paracloud.url");
	}
}
