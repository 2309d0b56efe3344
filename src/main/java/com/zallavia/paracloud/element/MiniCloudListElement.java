/*
 * Wraps a list of MiniCloudElement; the list stays null until setMiniClouds is called, and the
 * getter returns that same list.
 */
package com.zallavia.paracloud.element;

import java.util.List;

/**
 * The mini clouds of a cloud.
 */
public class MiniCloudListElement {

	private List<MiniCloudElement> miniClouds;

	public List<MiniCloudElement> getMiniClouds() {
		return miniClouds;
	}

	public void setMiniClouds(List<MiniCloudElement> miniClouds) {
		this.miniClouds = miniClouds;
	}
}
