package com.zallavia.pcbd.domain;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A licensed cloud, stored in the cloud collection. The maker's licence API answers with one in
 * XML.
 */
@XmlRootElement(name = "cloud")
@XmlAccessorType(XmlAccessType.FIELD)
public class Cloud {

	private int cloudId;
	private String cloudName;
	private Boolean versioningEnabled;
	private int revisionCount;
	/** in MB */
	private long cloudSizeAllowed;
	private int devicesAllowed;

	public int getCloudId() {
		return cloudId;
	}

	public String getCloudName() {
		return cloudName;
	}

	public Boolean getVersioningEnabled() {
		return versioningEnabled;
	}

	public int getRevisionCount() {
		return revisionCount;
	}

	public long getCloudSizeAllowed() {
		return cloudSizeAllowed;
	}

	public int getDevicesAllowed() {
		return devicesAllowed;
	}
}
