/*
 * Lists a cloud's mini clouds from the miniCloud collection, narrowed to one member when a user
 * name is given, and wraps the result in a MiniCloudListElement.
 */
package com.zallavia.bluvault.udc.service;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.zallavia.paracloud.element.MiniCloudElement;
import com.zallavia.paracloud.element.MiniCloudListElement;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;

/**
 * The mini clouds of a cloud.
 */
public class MiniCloudAccessControlService {

	private static Logger logger = LoggerFactory.getLogger(MiniCloudAccessControlService.class);

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	/**
	 * @return the cloud's mini clouds: all of them when userName is empty, else those it is a
	 *         member of
	 */
	public MiniCloudListElement getAllMiniClouds(int cloudId, String userName) {
		Criteria criteria = where("cloudId").is(cloudId);
		// isNotEmpty treats null and "" alike, so both return every mini cloud of the cloud.
		if (StringUtils.isNotEmpty(userName)) {
			// When members holds an array, a MongoDB equality match succeeds if any element equals
			// userName, so a mini cloud listing the user among others is found.
			criteria.and("members").is(userName);
		}
		MiniCloudListElement miniClouds = new MiniCloudListElement();
		// The collection is named explicitly, so the query reads miniCloud whatever collection
		// MiniCloudElement would map to by default.
		miniClouds.setMiniClouds(mongoTemplate.find(query(criteria), MiniCloudElement.class, "miniCloud"));
		logger.debug(miniClouds.getMiniClouds().size() + " mini clouds in cloud " + cloudId + " for '" + userName + "'");
		return miniClouds;
	}
}
