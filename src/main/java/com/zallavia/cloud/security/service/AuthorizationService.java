/*
 * Prunes one user's documents in the authorizationToken collection. Tokens flagged limitedValidity
 * are removed only once expired. The other tokens first lose their expired entries and are then
 * capped at the cloud's devicesAllowed, keeping the newest by createdTimestamp. The two public
 * methods touch disjoint sets of tokens, so they can run in either order.
 */
package com.zallavia.cloud.security.service;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.User;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;

/**
 * Cleans the authorization tokens of a user.
 */
public class AuthorizationService {

	private static Logger logger = LoggerFactory.getLogger(AuthorizationService.class);
	private static final String COLLECTION = "authorizationToken";

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	/**
	 * Removes the user's expired tokens that are not of limited validity, then keeps only the
	 * newest cloud.devicesAllowed of the rest.
	 */
	public void deleteAllExpiredTokensByUserBasedOnDevicesAllowed(int cloudId, String cloudName, User user, Cloud cloud) {
		// Expired tokens go first, so the cap below counts only tokens that are still valid.
		long removed = mongoTemplate.remove(query(where("cloudId").is(cloudId).and("userName").is(user.getUserName())
				.and("limitedValidity").ne(true).and("expiryTimestamp").lt(System.currentTimeMillis())), COLLECTION)
				.getDeletedCount();
		// Sorting newest first and skipping devicesAllowed leaves exactly the surplus. For
		// example, with devicesAllowed 3 and five tokens left, the two oldest are found. A
		// devicesAllowed of 0 makes every remaining token surplus.
		Query surplusQuery = query(where("cloudId").is(cloudId).and("userName").is(user.getUserName())
				.and("limitedValidity").ne(true)).with(Sort.by(Sort.Direction.DESC, "createdTimestamp"))
				.skip(cloud.getDevicesAllowed());
		// Only _id is fetched, because nothing else is needed to remove the surplus.
		surplusQuery.fields().include("_id");
		List<Object> surplusIds = new ArrayList<Object>();
		for (Document token : mongoTemplate.find(surplusQuery, Document.class, COLLECTION)) {
			surplusIds.add(token.get("_id"));
		}
		// Skips the second remove when no token exceeds the cap.
		if (!surplusIds.isEmpty()) {
			removed += mongoTemplate.remove(query(where("_id").in(surplusIds)), COLLECTION).getDeletedCount();
		}
		logger.debug("removed " + removed + " tokens of " + user.getUserName() + " in " + cloudName);
	}

	/**
	 * Removes the user's expired tokens of limited validity.
	 */
	public void deleteAllLimitedValiditoryPeriodTokens(int cloudId, String cloudName, User user) {
		long removed = mongoTemplate.remove(query(where("cloudId").is(cloudId).and("userName").is(user.getUserName())
				.and("limitedValidity").is(true).and("expiryTimestamp").lt(System.currentTimeMillis())), COLLECTION)
				.getDeletedCount();
		logger.debug("removed " + removed + " limited validity tokens of " + user.getUserName() + " in " + cloudName);
	}
}
