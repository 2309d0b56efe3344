package com.zallavia.bluvault.udc.service;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.zallavia.paracloud.element.UserElement;
import com.zallavia.pcbd.domain.DeletedUser;
import com.zallavia.pcbd.domain.User;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Update;

/**
 * The users of a cloud, read from the user collection.
 */
public class UserManagementService {

	private static Logger logger = LoggerFactory.getLogger(UserManagementService.class);
	private static final String USER = "user";
	private static final long THIRTY_DAYS = 30L * 24 * 60 * 60 * 1000;

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	/** @return the cloud's users not deleted */
	public List<UserElement> getAllUsers(int cloudId, String cloudName) {
		return mongoTemplate.find(query(where("cloudId").is(cloudId).and("deleted").ne(true)), UserElement.class, USER);
	}

	/** @return the cloud's users not deleted */
	public List<User> getAllUsersDetails(int cloudId, String cloudName) {
		return mongoTemplate.find(query(where("cloudId").is(cloudId).and("deleted").ne(true)), User.class);
	}

	/** @return the cloud's users marked deleted */
	public List<DeletedUser> getAllDeletedUsers(int cloudId, String cloudName) {
		return mongoTemplate.find(query(where("cloudId").is(cloudId).and("deleted").is(true)), DeletedUser.class, USER);
	}

	/** @return the cloud's admins not deleted */
	public List<User> getAllAdmins(int cloudId, String cloudName) {
		return mongoTemplate.find(query(where("cloudId").is(cloudId).and("deleted").ne(true).and("admin").is(true)),
				User.class);
	}

	/** @return the cloud's users under legal hold, not deleted */
	public List<UserElement> getAllLegalHoldUsers(int cloudId, String cloudName) {
		return mongoTemplate.find(query(where("cloudId").is(cloudId).and("deleted").ne(true).and("legalHold").is(true)),
				UserElement.class, USER);
	}

	/** @return the named user of the cloud, null when there is none */
	public UserElement getUserInfo(int cloudId, String cloudName, String userName) {
		return mongoTemplate.findOne(query(where("cloudId").is(cloudId).and("userName").is(userName)), UserElement.class,
				USER);
	}

	/**
	 * Stores the user's displayName and emailId.
	 */
	public void updateUserInfo(int cloudId, String cloudName, User user) {
		mongoTemplate.updateFirst(query(where("cloudId").is(cloudId).and("userName").is(user.getUserName())),
				new Update().set("displayName", user.getDisplayName()).set("emailId", user.getEmailId()), User.class);
	}

	/**
	 * Removes the cloud's sync overview entries older than 30 days.
	 */
	public void deleteOldSyncOverView(int cloudId) {
		long removed = mongoTemplate.remove(query(where("cloudId").is(cloudId).and("timestamp")
				.lt(System.currentTimeMillis() - THIRTY_DAYS)), "syncOverview").getDeletedCount();
		logger.debug("removed " + removed + " sync overview entries of cloud " + cloudId);
	}

	/**
	 * Marks deleted every user, of any cloud, whose autoDeleteOn has passed.
	 */
	public void findAndMarkUsersToDelete() {
		long marked = mongoTemplate.updateMulti(query(where("autoDeleteOn").gt(0).lte(System.currentTimeMillis())),
				Update.update("deleted", true), User.class).getModifiedCount();
		logger.debug("marked " + marked + " users to delete");
	}
}
