/*
 * Lists the shares of a cloud, matched by cloud name and not by id, and removes shares by their
 * ids, logging how many were deleted.
 */
package com.zallavia.share.service;

import static org.springframework.data.mongodb.core.query.Criteria.where;

import com.zallavia.pcbd.domain.SharedFileImage;

import java.util.List;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;

/**
 * Reads and removes the shares of files.
 */
public class SharedFileImageService {

	private static Logger logger = LoggerFactory.getLogger(SharedFileImageService.class);

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	/**
	 * @return the shares of the cloud
	 */
	public List<SharedFileImage> getAllSharedFileImages(String cloudName) {
		return mongoTemplate.find(new Query(where("cloudName").is(cloudName)), SharedFileImage.class);
	}

	/**
	 * Removes the shares of the ids.
	 */
	public void deleteSharedFileImages(List<ObjectId> ids) {
		// An empty id list matches nothing; ids with no document are ignored, so the count covers
		// only what was actually removed.
		long removed = mongoTemplate.remove(new Query(where("_id").in(ids)), SharedFileImage.class)
				.getDeletedCount();
		logger.debug(removed + " shares removed");
	}
}
