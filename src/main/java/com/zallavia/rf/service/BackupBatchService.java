/*
 * Queries the backup batches of one cloud through a MongoTemplate that must be set first. It
 * returns either all batches with a given status string or the single batch of one user's device
 * that started last.
 */
package com.zallavia.rf.service;

import static org.springframework.data.mongodb.core.query.Criteria.where;

import com.zallavia.pcbd.domain.BackupBatch;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;

/**
 * Reads the backup batches of a cloud.
 */
public class BackupBatchService {

	private static Logger logger = LoggerFactory.getLogger(BackupBatchService.class);

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	/**
	 * @param status
	 *            a name of {@link BackupBatch.STATUS}
	 */
	public List<BackupBatch> getAllBackupBatchForStatus(int cloudId, String cloudName, String status) {
		// Status is matched as an exact string, so it must be spelled as stored; an unknown status
		// yields an empty list.
		List<BackupBatch> batches = mongoTemplate
				.find(new Query(where("cloudId").is(cloudId).and("status").is(status)), BackupBatch.class);
		logger.debug(batches.size() + " " + status + " batches in " + cloudName);
		return batches;
	}

	/**
	 * @return the device's batch that started last, or null when it has none
	 */
	public BackupBatch getLastBackupOnly(int cloudId, String cloudName, String userName, String deviceName) {
		Query query = new Query(where("cloudId").is(cloudId).and("user.userName").is(userName)
				.and("device.deviceName").is(deviceName))
				.with(Sort.by(Sort.Direction.DESC, "batchStartTimestamp"));
		// findOne returns the first document of the descending sort, so the greatest
		// batchStartTimestamp wins; documents lacking that field sort last in descending order.
		return mongoTemplate.findOne(query, BackupBatch.class);
	}
}
