/*
 * Describes one device inside DeviceListElement's XML; field access makes the three private fields
 * elements named after them. It has no XmlRootElement, so it can only be marshalled nested inside
 * another element.
 */
package com.zallavia.paracloud.element;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A device in XML, copied from a Device by its properties.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DeviceElement {

	private String deviceName;
	private long createdTimestamp;
	private long modifiedTimestamp;

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public void setCreatedTimestamp(long createdTimestamp) {
		this.createdTimestamp = createdTimestamp;
	}

	public void setModifiedTimestamp(long modifiedTimestamp) {
		this.modifiedTimestamp = modifiedTimestamp;
	}
}
