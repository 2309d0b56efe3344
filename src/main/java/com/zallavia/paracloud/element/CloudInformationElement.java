/*
 * Carries a cloud's statistics as a JAXB root element that marshals to XML. Field access means
 * JAXB writes the private fields directly, not through getters, which is why setters alone are
 * enough. Element names come from the field names, so renaming a field changes the XML.
 */
package com.zallavia.paracloud.element;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The statistics of a cloud, sent to the maker's API in XML.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class CloudInformationElement {

	/**
	 * JAXB by default writes no element for a null cloudName.
	 */
	private String cloudName;
	private long fileSystemSpaceRemaining;
	private long totalFilesSize;
	private long activeDeviceCount;
	private long userCount;
	/**
	 * The lowercase c in Requestcount carries into the XML element name, because field access
	 * takes names from the fields.
	 */
	private long latestCrawlRequestcount;
	private long latestDeleteOperationCount;
	private long latestDODRequestCount;
	private long latestDownloadRequestCount;
	private long latestUploadRequestCount;
	/**
	 * DeviceListElement has no root annotation of its own, so it marshals as a nested child
	 * element holding the device list.
	 */
	private DeviceListElement deviceListElement;

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public void setFileSystemSpaceRemaining(long fileSystemSpaceRemaining) {
		this.fileSystemSpaceRemaining = fileSystemSpaceRemaining;
	}

	public void setTotalFilesSize(long totalFilesSize) {
		this.totalFilesSize = totalFilesSize;
	}

	public void setActiveDeviceCount(long activeDeviceCount) {
		this.activeDeviceCount = activeDeviceCount;
	}

	public void setUserCount(long userCount) {
		this.userCount = userCount;
	}

	public void setLatestCrawlRequestcount(long latestCrawlRequestcount) {
		this.latestCrawlRequestcount = latestCrawlRequestcount;
	}

	public void setLatestDeleteOperationCount(long latestDeleteOperationCount) {
		this.latestDeleteOperationCount = latestDeleteOperationCount;
	}

	public void setLatestDODRequestCount(long latestDODRequestCount) {
		this.latestDODRequestCount = latestDODRequestCount;
	}

	public void setLatestDownloadRequestCount(long latestDownloadRequestCount) {
		this.latestDownloadRequestCount = latestDownloadRequestCount;
	}

	public void setLatestUploadRequestCount(long latestUploadRequestCount) {
		this.latestUploadRequestCount = latestUploadRequestCount;
	}

	public void setDeviceListElement(DeviceListElement deviceListElement) {
		this.deviceListElement = deviceListElement;
	}
}
