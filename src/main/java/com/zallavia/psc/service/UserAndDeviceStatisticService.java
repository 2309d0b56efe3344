package com.zallavia.psc.service;

import static org.springframework.data.mongodb.core.query.Criteria.where;

import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.User;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/**
 * Reads the users, devices and policies of a cloud for its statistics and reports.
 */
public class UserAndDeviceStatisticService {

	private static Logger logger = LoggerFactory.getLogger(UserAndDeviceStatisticService.class);

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	/**
	 * @return the devices created or modified in the last 24 hours
	 */
	public List<Device> getNewlyCreatedAndModifiedDevices(int cloudId, String cloudName) {
		long since = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1);
		Query query = new Query(where("cloudId").is(cloudId)
				.orOperator(where("createdTimestamp").gte(since), where("modifiedTimestamp").gte(since)));
		List<Device> devices = mongoTemplate.find(query, Device.class);
		logger.debug(devices.size() + " devices created or modified in " + cloudName);
		return devices;
	}

	public long getNumberOfDevicePresent(int cloudId, String cloudName, boolean deleted) {
		return mongoTemplate.count(devices(cloudId, deleted), Device.class);
	}

	/**
	 * @return the number of users not deleted
	 */
	public long getNumberOfUserPresent(int cloudId, String cloudName) {
		return mongoTemplate.count(new Query(where("cloudId").is(cloudId).and("deleted").ne(true)), User.class);
	}

	/**
	 * @return the devices not deleted
	 */
	public List<Device> getAllDevices(int cloudId, String cloudName) {
		return mongoTemplate.find(devices(cloudId, false), Device.class);
	}

	public List<BackupPolicy> getAllPolicies(int cloudId, String cloudName) {
		return mongoTemplate.find(new Query(where("cloudId").is(cloudId)), BackupPolicy.class);
	}

	/**
	 * A device without the deleted field counts as not deleted.
	 */
	private Query devices(int cloudId, boolean deleted) {
		Criteria criteria = where("cloudId").is(cloudId).and("deleted");
		return new Query(deleted ? criteria.is(true) : criteria.ne(true));
	}
}
