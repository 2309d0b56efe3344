/*
 * Deletes one cloud's audit history documents stamped before a cutoff, using the MongoTemplate
 * that setMongoTemplate must supply before the first call.
 */
package com.zallavia.bluvault.ah.service;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * The audit history of a cloud.
 */
public class AuditHistoryService {

	private static Logger logger = LoggerFactory.getLogger(AuditHistoryService.class);

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	/**
	 * Removes the cloud's audit history entries older than timestamp.
	 */
	public void cleanAuditHistoryByTimeStamp(int cloudId, String cloudName, long timestamp) {
		// The filter needs both cloudId and timestamp, so other clouds' entries stay. The test is
		// strict: an entry stamped exactly at the cutoff survives.
		long removed = mongoTemplate.remove(query(where("cloudId").is(cloudId).and("timestamp").lt(timestamp)),
				"auditHistory").getDeletedCount();
		logger.debug("removed " + removed + " audit history entries of " + cloudName);
	}
}
