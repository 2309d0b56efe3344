package com.zallavia.paracloud.element;

/**
 * A mini cloud, as the miniCloud collection holds it.
 */
public class MiniCloudElement {

	private String miniCloudName;

	public String getMiniCloudName() {
		return miniCloudName;
	}
}
