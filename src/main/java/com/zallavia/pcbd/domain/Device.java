/*
 * Describes a user's device as held in the device collection, with its owning user and its
 * last-backup summary embedded. The class offers getters but no setters, and the deleted field has
 * no accessor.
 */
package com.zallavia.pcbd.domain;

/**
 * A device of a user, stored in the device collection.
 */
public class Device {

	private String deviceName;
	private User user;
	private boolean deleted;
	private long createdTimestamp;
	private long modifiedTimestamp;
	private DeviceBackupOverView deviceBackupOverView;

	public String getDeviceName() {
		return deviceName;
	}

	public User getUser() {
		return user;
	}

	public long getCreatedTimestamp() {
		return createdTimestamp;
	}

	public long getModifiedTimestamp() {
		return modifiedTimestamp;
	}

	public DeviceBackupOverView getDeviceBackupOverView() {
		return deviceBackupOverView;
	}
}
