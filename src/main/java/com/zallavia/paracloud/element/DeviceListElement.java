/*
 * Wraps the device list for CloudInformationElement's XML; with field access each list item
 * becomes a repeated deviceList element.
 */
package com.zallavia.paracloud.element;

import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A list of devices, in XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DeviceListElement {

	private List<DeviceElement> deviceList;

	public void setDeviceList(List<DeviceElement> deviceList) {
		this.deviceList = deviceList;
	}
}
