package com.zallavia.pcbd.domain;

/**
 * A backup policy, stored in the backupPolicy collection.
 */
public class BackupPolicy {

	private String policyName;
}
