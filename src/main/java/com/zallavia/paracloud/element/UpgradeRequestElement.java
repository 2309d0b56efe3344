/*
 * Describes one product version as a JAXB root element, which JaxBSerializerHelper marshals to XML
 * and reads back. Field access makes the four private fields the XML elements, named exactly as
 * the fields, so a rename changes the wire format.
 */
package com.zallavia.paracloud.element;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A product's version, asked of and answered by the maker's upgrade API in XML.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class UpgradeRequestElement {

	private String productFamily;
	private String productMinorGroup;
	private String currentVersion;
	/**
	 * When null, JAXB writes no downloadLink element, and reading XML without one leaves the field
	 * null.
	 */
	private String downloadLink;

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

	public String getCurrentVersion() {
		return currentVersion;
	}

	public void setCurrentVersion(String currentVersion) {
		this.currentVersion = currentVersion;
	}

	public String getDownloadLink() {
		return downloadLink;
	}

	public void setDownloadLink(String downloadLink) {
		this.downloadLink = downloadLink;
	}
}
