package com.zallavia.paracloud.element;

/**
 * One backup of a device for the history report.
 */
public class BackupHistoryElement {

	private String action;
	private String endTime;

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
}
