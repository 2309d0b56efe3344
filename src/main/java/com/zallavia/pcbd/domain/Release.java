/*
 * Records one installed product release, keyed by releaseId through Spring Data's Id annotation.
 * Its product family, minor group, version and download link mirror UpgradeRequestElement's
 * fields, plus a status and a last-modified time.
 */
package com.zallavia.pcbd.domain;

import org.springframework.data.annotation.Id;

/**
 * A release of a product installed here, stored in the release collection.
 */
public class Release {

	/**
	 * With Id, releaseId maps to the document's _id, so it must be unique within the collection.
	 */
	@Id
	private String releaseId;
	private String productFamily;
	private String productMinorGroup;
	private String productVersion;
	private String downloadLink;
	/**
	 * Free text; no enum restricts its values.
	 */
	private String status;
	/**
	 * Zero until set; the class has a setter but no getter for it.
	 */
	private long lastModifiedTimestamp;

	public String getReleaseId() {
		return releaseId;
	}

	public void setReleaseId(String releaseId) {
		this.releaseId = releaseId;
	}

	public String getProductFamily() {
		return productFamily;
	}

	public void setProductFamily(String productFamily) {
		this.productFamily = productFamily;
	}

	public String getProductMinorGroup() {
		return productMinorGroup;
	}

	public void setProductMinorGroup(String productMinorGroup) {
		this.productMinorGroup = productMinorGroup;
	}

	public String getProductVersion() {
		return productVersion;
	}

	public void setProductVersion(String productVersion) {
		this.productVersion = productVersion;
	}

	public void setDownloadLink(String downloadLink) {
		this.downloadLink = downloadLink;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setLastModifiedTimestamp(long lastModifiedTimestamp) {
		this.lastModifiedTimestamp = lastModifiedTimestamp;
	}
}
