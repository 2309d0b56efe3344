package com.zallavia.pcbd.domain;

import java.util.List;

import org.bson.types.ObjectId;

/**
 * A file of a backup image (the OD table), stored in the backupFile collection.
 */
public class BackupFile {

	private ObjectId id;
	private String userName;
	private ObjectId backupImageId;
	/** the shas of its chunks */
	private List<String> chunks;

	public ObjectId getId() {
		return id;
	}

	public ObjectId getBackupImageId() {
		return backupImageId;
	}

	public List<String> getChunks() {
		return chunks;
	}
}
