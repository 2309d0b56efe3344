package com.zallavia.pcbd.domain;

/**
 * The last backup of a device, embedded in it; dates as dd-MMM-yyyy HH:mm:ss.
 */
public class DeviceBackupOverView {

	private String lastBkpStatus;
	private String lastBkpStartTime;
	private String lastSuccessfulBkp;

	public String getLastBkpStatus() {
		return lastBkpStatus;
	}

	public String getLastBkpStartTime() {
		return lastBkpStartTime;
	}

	public String getLastSuccessfulBkp() {
		return lastSuccessfulBkp;
	}
}
