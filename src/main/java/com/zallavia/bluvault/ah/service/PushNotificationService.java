/*
 * Writes one notification document per call into the notification collection, using the
 * MongoTemplate that setMongoTemplate must supply first.
 */
package com.zallavia.bluvault.ah.service;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * The notifications shown to the users.
 */
public class PushNotificationService {

	private static Logger logger = LoggerFactory.getLogger(PushNotificationService.class);

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	/**
	 * Stores a notification of that type for the user, stamped now.
	 */
	public void saveNotificationToDatabase(int cloudId, String cloudName, int type, String userName) {
		// The document is built by hand, so it holds exactly cloudId, type, userName and a
		// timestamp in epoch milliseconds. Each call inserts a new document, so repeating a call
		// stores a second one.
		mongoTemplate.insert(new Document("cloudId", cloudId).append("type", type).append("userName", userName)
				.append("timestamp", System.currentTimeMillis()), "notification");
		logger.debug("notification " + type + " saved for " + userName + " in " + cloudName);
	}
}
