/*
 * Reads one cloud's device documents: those marked deleted, or one user's devices that are not
 * marked deleted. It uses the MongoTemplate set by setMongoTemplate.
 */
package com.zallavia.bluvault.udc.service;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.zallavia.pcbd.domain.Device;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * The devices of a cloud.
 */
public class DeviceManagementService {

	private static Logger logger = LoggerFactory.getLogger(DeviceManagementService.class);

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	/** @return the cloud's devices marked deleted */
	public List<Device> getAllDeletedDevices(int cloudId, String cloudName) {
		// is(true) matches only devices whose deleted field is true, so a device without that
		// field is not returned here.
		List<Device> devices = mongoTemplate.find(query(where("cloudId").is(cloudId).and("deleted").is(true)), Device.class);
		logger.debug(devices.size() + " deleted devices in " + cloudName);
		return devices;
	}

	/** @return the user's devices not deleted */
	public List<Device> getAllDevicesForUser(int cloudId, String cloudName, String userName) {
		// ne(true) also matches devices with no deleted field at all, so those count as live.
		return mongoTemplate.find(query(where("cloudId").is(cloudId).and("user.userName").is(userName)
				.and("deleted").ne(true)), Device.class);
	}
}
