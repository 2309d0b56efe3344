package com.zallavia.rf.service;

import static org.springframework.data.mongodb.core.query.Criteria.where;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

/**
 * Writes the sharing state of files.
 */
public class ResourceFunnelDatabaseReadAndWriteService {

	private static Logger logger = LoggerFactory.getLogger(ResourceFunnelDatabaseReadAndWriteService.class);

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	/**
	 * Sets shared on the latest revisions of the file: those of any owner when the path lies inside
	 * a mini cloud, else the user's.
	 */
	public void markForSharing(int cloudId, String userName, String cloudName, String devicePath, String fileName,
			boolean shared, String actionBy, boolean isPathInsideMC) {
		Criteria criteria = where("cloudId").is(cloudId).and("devicePath").is(devicePath).and("fileName")
				.is(fileName).and("latest").is(true);
		if (!isPathInsideMC) {
			criteria.and("userName").is(userName);
		}
		long modified = mongoTemplate.updateMulti(new Query(criteria), new Update().set("shared", shared),
				"fileRevision").getModifiedCount();
		logger.debug(actionBy + " set shared=" + shared + " on " + modified + " revisions of " + devicePath + "/"
				+ fileName + " in " + cloudName);
	}
}
