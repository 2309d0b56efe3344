package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

/**
 * One backup run of a device, stored in the backupBatch collection.
 */
public class BackupBatch {

	public enum STATUS {
		STARTED, COMPLETED, FAILED
	}

	private ObjectId id;
	private User user;
	private Device device;
	/** a name of {@link STATUS} */
	private String status;
	private long batchStartTimestamp;
	private long batchEndTimestamp;

	public ObjectId getId() {
		return id;
	}

	public User getUser() {
		return user;
	}

	public Device getDevice() {
		return device;
	}

	public String getStatus() {
		return status;
	}

	public long getBatchStartTimestamp() {
		return batchStartTimestamp;
	}

	public long getBatchEndTimestamp() {
		return batchEndTimestamp;
	}
}
