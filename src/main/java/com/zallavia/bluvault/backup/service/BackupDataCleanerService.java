package com.zallavia.bluvault.backup.service;

import static org.springframework.data.mongodb.core.query.Criteria.where;

import com.zallavia.pcbd.domain.BackupFile;
import com.zallavia.pcbd.domain.Device;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

/**
 * Removes the data of deleted users and devices and of deleted backup images, and dereferences
 * their chunks.
 */
public class BackupDataCleanerService {

	private static Logger logger = LoggerFactory.getLogger(BackupDataCleanerService.class);

	private static final int PAGE_SIZE = 300;

	/** the collections holding a deleted user's entries, each with the field naming the user */
	private static final String[][] USER_ENTRIES = { { "device", "user.userName" },
			{ "backupBatch", "user.userName" }, { "authorizationToken", "userName" }, { "fileRevision", "userName" },
			{ "backupFile", "userName" }, { "user", "userName" } };

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	/**
	 * Removes the user's devices, backup batches, tokens, file revisions and backup files and the
	 * user itself; backup images stay for {@link #dereferenceChunksInBackupImages}.
	 */
	public void deleteDBEntriesForDeletedUser(int cloudId, String cloudName, String userName) {
		for (String[] entry : USER_ENTRIES) {
			long removed = mongoTemplate
					.remove(new Query(where("cloudId").is(cloudId).and(entry[1]).is(userName)), entry[0])
					.getDeletedCount();
			logger.debug(removed + " " + entry[0] + " entries removed for " + userName + " of " + cloudName);
		}
	}

	/**
	 * Takes each backup image of the user, or of the device when userName is null, lowers the
	 * refCount of its chunks, marks those no longer referenced markedForDelete and removes the
	 * image.
	 */
	public void dereferenceChunksInBackupImages(int cloudId, String cloudName, String userName, Device device) {
		Criteria images = where("cloudId").is(cloudId);
		if (device == null) {
			images.and("userName").is(userName);
		} else {
			images.and("userName").is(device.getUser().getUserName()).and("deviceName").is(device.getDeviceName());
		}
		for (Document image : mongoTemplate.find(new Query(images), Document.class, "backupImage")) {
			List<String> shas = image.getList("chunks", String.class, Collections.emptyList());
			for (String sha : shas) {
				mongoTemplate.updateFirst(new Query(where("cloudId").is(cloudId).and("sha").is(sha)),
						new Update().inc("refCount", -1), "chunk");
			}
			markChunksToDelete(chunks(cloudId, shas).addCriteria(where("refCount").lte(0)));
			mongoTemplate.remove(new Query(where("cloudId").is(cloudId).and("_id").is(image.get("_id"))),
					"backupImage");
			logger.debug("backup image " + image.get("_id") + " of " + cloudName + " dereferenced");
		}
	}

	/**
	 * @return the number of the user's backup files
	 */
	public long getCountOfODTable(int cloudId, String cloudName, String userName) {
		return mongoTemplate.count(userFiles(cloudId, userName), BackupFile.class);
	}

	/**
	 * @return the page (from 0) of the user's backup files, 300 a page in id order
	 */
	public List<BackupFile> getBackupFiles(int cloudId, String cloudName, String userName, int page) {
		Query query = userFiles(cloudId, userName).with(Sort.by("_id")).skip((long) page * PAGE_SIZE)
				.limit(PAGE_SIZE);
		return mongoTemplate.find(query, BackupFile.class);
	}

	/**
	 * @return those of the given backup file ids whose backup image is deleted or gone
	 */
	public List<ObjectId> getDeletedBackupIds(int cloudId, String cloudName, String userName, List<ObjectId> ids) {
		List<BackupFile> files = mongoTemplate.find(userFiles(cloudId, userName).addCriteria(where("_id").in(ids)),
				BackupFile.class);
		Set<ObjectId> imageIds = new HashSet<>();
		for (BackupFile file : files) {
			imageIds.add(file.getBackupImageId());
		}
		Query liveImages = new Query(where("cloudId").is(cloudId).and("_id").in(imageIds).and("deleted").ne(true));
		Set<Object> liveImageIds = new HashSet<>(
				mongoTemplate.findDistinct(liveImages, "_id", "backupImage", Object.class));
		List<ObjectId> deletedIds = new ArrayList<>();
		for (BackupFile file : files) {
			if (!liveImageIds.contains(file.getBackupImageId())) {
				deletedIds.add(file.getId());
			}
		}
		return deletedIds;
	}

	/**
	 * Marks the chunks of the files markedForDelete and removes the files.
	 */
	public void deleteODTableEntriesAndMarkchunksToDelete(int cloudId, String cloudName, String userName,
			List<BackupFile> files) {
		Set<String> shas = new HashSet<>();
		List<ObjectId> ids = new ArrayList<>();
		for (BackupFile file : files) {
			if (file.getChunks() != null) {
				shas.addAll(file.getChunks());
			}
			ids.add(file.getId());
		}
		markChunksToDelete(chunks(cloudId, shas));
		long removed = mongoTemplate
				.remove(userFiles(cloudId, userName).addCriteria(where("_id").in(ids)), BackupFile.class)
				.getDeletedCount();
		logger.debug(removed + " backup files of " + userName + " of " + cloudName + " removed");
	}

	private Query userFiles(int cloudId, String userName) {
		return new Query(where("cloudId").is(cloudId).and("userName").is(userName));
	}

	private Query chunks(int cloudId, Collection<String> shas) {
		return new Query(where("cloudId").is(cloudId).and("sha").in(shas));
	}

	private void markChunksToDelete(Query chunks) {
		mongoTemplate.updateMulti(chunks, new Update().set("markedForDelete", true), "chunk");
	}
}
