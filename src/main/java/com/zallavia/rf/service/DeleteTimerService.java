package com.zallavia.rf.service;

import static org.springframework.data.mongodb.core.query.Criteria.where;

import com.zallavia.paracloud.constant.PCHelperConstant;
import com.zallavia.pcbd.domain.Cloud;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;

/**
 * Removes the revisions of files and of backed up files beyond what a cloud keeps, with their
 * stored files.
 */
public class DeleteTimerService {

	private static Logger logger = LoggerFactory.getLogger(DeleteTimerService.class);

	private static final String FILE_REVISION = "fileRevision";
	private static final String BACKUP_REVISION = "backupRevision";

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	/**
	 * @return the number of latest file revisions of the cloud
	 */
	public Long getCountOfAllLatestFileRevisions(int cloudId, String cloudName, Boolean versioningEnabled) {
		return mongoTemplate.count(latest(cloudId), FILE_REVISION);
	}

	/**
	 * @return the number of latest backup revisions of the cloud
	 */
	public Long getCountOfAllLatestBackupRevisions(int cloudId, String cloudName) {
		return mongoTemplate.count(latest(cloudId), BACKUP_REVISION);
	}

	/**
	 * For the latest file revisions in [offset, offset + limit), removes the revisions of that file
	 * beyond the newest ones the cloud keeps.
	 */
	public void deleteOlderFileRevisionsBasedOnRevisionCount(int cloudId, String cloudName, Cloud cloud,
			Boolean versioningEnabled, int offset, int limit) {
		deleteOlderRevisions(FILE_REVISION, cloudId, cloudName, cloud, versioningEnabled, offset, limit);
	}

	/**
	 * As {@link #deleteOlderFileRevisionsBasedOnRevisionCount}, for backup revisions.
	 */
	public void deleteOlderBackupRevisionsBasedOnRevisionCount(int cloudId, String cloudName, Cloud cloud,
			int offset, int limit) {
		deleteOlderRevisions(BACKUP_REVISION, cloudId, cloudName, cloud, cloud.getVersioningEnabled(), offset,
				limit);
	}

	/**
	 * Records a run of the delete file job.
	 */
	public void saveTask(int cloudId, String cloudName) {
		mongoTemplate.insert(new Document("cloudId", cloudId).append("name", "DeleteFileTimer")
				.append("timestamp", System.currentTimeMillis()), "task");
	}

	private Query latest(int cloudId) {
		return new Query(where("cloudId").is(cloudId).and("latest").is(true));
	}

	/**
	 * Keeps the newest revisionCount revisions (1 without versioning) of each file whose latest
	 * revision is in [offset, offset + limit) by id, and removes the older ones and their files.
	 */
	private void deleteOlderRevisions(String collection, int cloudId, String cloudName, Cloud cloud,
			Boolean versioningEnabled, int offset, int limit) {
		int keep = Boolean.TRUE.equals(versioningEnabled) && cloud.getRevisionCount() >= 1 ? cloud.getRevisionCount()
				: 1;
		String basePath = PCHelperConstant.getPropertyFileValueZallaviaFolderBasePath(cloudName);
		Query latest = latest(cloudId).with(Sort.by("_id")).skip(offset).limit(limit);
		for (Document file : mongoTemplate.find(latest, Document.class, collection)) {
			Query older = new Query(where("cloudId").is(cloudId).and("userName").is(file.get("userName"))
					.and("devicePath").is(file.get("devicePath")).and("fileName").is(file.get("fileName")))
					.with(Sort.by(Sort.Direction.DESC, "timestamp")).skip(keep);
			List<Object> ids = new ArrayList<>();
			for (Document revision : mongoTemplate.find(older, Document.class, collection)) {
				String storagePath = revision.getString("storagePath");
				File stored = storagePath == null ? null : new File(basePath, storagePath);
				if (stored != null && stored.exists() && !stored.delete()) {
					logger.warn("could not delete " + stored);
				}
				ids.add(revision.get("_id"));
			}
			if (!ids.isEmpty()) {
				mongoTemplate.remove(new Query(where("cloudId").is(cloudId).and("_id").in(ids)), collection);
				logger.debug(ids.size() + " older " + collection + "s of " + file.get("fileName") + " removed");
			}
		}
	}
}
