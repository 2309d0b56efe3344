/*
 * Recomputes the backup overview of each device from the cloud's backup batches in two passes. One
 * stream over the batches, newest start first, picks for each user and device pair the newest
 * batch and the newest COMPLETED one. Then one update per pair writes three formatted fields into
 * the matching device documents. Devices with no batch are left untouched.
 */
package com.zallavia.bluvault.backup.service;

import static org.springframework.data.mongodb.core.query.Criteria.where;

import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.Device;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

/**
 * Keeps the backup overview embedded in each device up to date with its backup batches.
 */
public class BackupOverViewService {

	private static Logger logger = LoggerFactory.getLogger(BackupOverViewService.class);

	private static final String DATE_FORMAT = "dd-MMM-yyyy HH:mm:ss";

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	/**
	 * Sets, on each device of the cloud that has batches, the status and start of its newest batch
	 * and the end of its newest COMPLETED batch ("-" when there is none).
	 */
	public void updateBackupOverviewElements(int cloudId) {
		// The key is [userName, deviceName]. List equality compares the elements, so the pair
		// works as a composite key.
		Map<List<String>, BackupBatch> newest = new LinkedHashMap<>();
		Map<List<String>, BackupBatch> newestCompleted = new HashMap<>();
		// The descending sort is what makes putIfAbsent below keep the newest batch, because the
		// first batch seen for a key wins.
		Query query = new Query(where("cloudId").is(cloudId))
				.with(Sort.by(Sort.Direction.DESC, "batchStartTimestamp"));
		// try-with-resources closes the cursor behind the stream, even when the lambda throws.
		try (Stream<BackupBatch> batches = mongoTemplate.stream(query, BackupBatch.class).stream()) {
			batches.forEach(batch -> {
				List<String> key = Arrays.asList(batch.getUser().getUserName(), batch.getDevice().getDeviceName());
				newest.putIfAbsent(key, batch);
				if (BackupBatch.STATUS.COMPLETED.name().equals(batch.getStatus())) {
					newestCompleted.putIfAbsent(key, batch);
				}
			});
		}
		// SimpleDateFormat is not thread-safe, so each call builds its own. The pattern gives day,
		// short month name, four-digit year, then 24-hour time, in the default locale and time
		// zone.
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
		for (Map.Entry<List<String>, BackupBatch> entry : newest.entrySet()) {
			BackupBatch completed = newestCompleted.get(entry.getKey());
			Update update = new Update()
					.set("deviceBackupOverView.lastBkpStatus", entry.getValue().getStatus())
					.set("deviceBackupOverView.lastBkpStartTime",
							format.format(entry.getValue().getBatchStartTimestamp()))
					.set("deviceBackupOverView.lastSuccessfulBkp",
							completed == null ? "-" : format.format(completed.getBatchEndTimestamp()));
			// updateMulti changes every device document that matches the pair, not only the first.
			mongoTemplate.updateMulti(new Query(where("cloudId").is(cloudId).and("user.userName")
					.is(entry.getKey().get(0)).and("deviceName").is(entry.getKey().get(1))), update, Device.class);
		}
		logger.debug("backup overview updated for " + newest.size() + " devices of cloud " + cloudId);
	}
}
