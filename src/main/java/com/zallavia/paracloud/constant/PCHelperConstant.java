/*
 * Loads paracloud.properties from the classpath root once, when the class is initialized, and
 * serves its values by key. A JVM system property with the same key takes precedence over the
 * file. The typed getters are thin wrappers over getPropertyFileValue: each names its key, and
 * some also parse the value to a boolean or an int.
 */
package com.zallavia.paracloud.constant;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The settings of paracloud.properties; a JVM system property of the same name overrides one.
 */
public final class PCHelperConstant {

	private static final Properties PROPERTIES = new Properties();

	static {
		// If the file can't be read, class initialization stops, so every later use of this class
		// fails rather than running on empty settings.
		try (InputStream in = PCHelperConstant.class.getResourceAsStream("/paracloud.properties")) {
			PROPERTIES.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("paracloud.properties not readable", e);
		}
	}

	private PCHelperConstant() {}

	public static String getPropertyFileValue(String key) {
		// The file's value, or null when the file lacks the key, is only the fallback; a system
		// property that is set is returned instead.
		return System.getProperty(key, PROPERTIES.getProperty(key));
	}

	public static boolean getPropertyFileValueEmailsToadminsOnly() {
		// An absent key yields null, which parseBoolean reads as false.
		return Boolean.parseBoolean(getPropertyFileValue("emails.to.admins.only"));
	}

	public static String getPropertyFileValueZallaviaFolderBasePath(String cloudName) {
		// Joins the two parts with a single slash, so a base of /data and a cloud of acme give
		// /data/acme.
		return getPropertyFileValue("zallavia.folder.base.path") + "/" + cloudName;
	}

	public static String getPropertyFileValueZallaviaApiUrl() {
		return getPropertyFileValue("zallavia.api.url");
	}

	public static String getPropertyFileValueParacloudDownloadPath() {
		return getPropertyFileValue("paracloud.download.path");
	}

	public static String getPropertyFileValueDownloadScriptName() {
		return getPropertyFileValue("download.script.name");
	}

	public static String getPropertyFileValueClientDownloadPath() {
		return getPropertyFileValue("client.download.path");
	}

	public static String getPropertyFileValueAzureStorageAccountName() {
		return getPropertyFileValue("azure.storage.account.name");
	}

	public static String getPropertyFileValueAzureStorageAccountKey() {
		return getPropertyFileValue("azure.storage.account.key");
	}

	public static String getPropertyFileValueCacheHost() {
		return getPropertyFileValue("cache.host");
	}

	public static int getPropertyFileValueCachePort() {
		// Throws NumberFormatException when cache.port is absent or not an integer.
		return Integer.parseInt(getPropertyFileValue("cache.port"));
	}
}
