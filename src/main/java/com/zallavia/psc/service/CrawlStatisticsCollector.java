/*
 * Computes a cloud's statistics from MongoDB through a MongoTemplate, which must be set before any
 * call. Five request counters share countRequests, which counts crawlRequest documents by cloudId
 * and type. getFileTypeCount streams the latest fileRevision documents and tallies them by
 * extension. The cloudName argument appears only in debug logs, since every query filters on
 * cloudId alone.
 */
package com.zallavia.psc.service;

import static org.springframework.data.mongodb.core.query.Criteria.where;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;
import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;

/**
 * Counts the requests and the file types of a cloud for its statistics.
 */
public class CrawlStatisticsCollector {

	private static Logger logger = LoggerFactory.getLogger(CrawlStatisticsCollector.class);

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	public long getTotalNumberOfCrawlRequest(int cloudId, String cloudName) {
		return countRequests(cloudId, cloudName, "CRAWL");
	}

	public long getTotalNumberOfDeleteRequest(int cloudId, String cloudName) {
		return countRequests(cloudId, cloudName, "DELETE");
	}

	public long getTotalNumberOfDODRequest(int cloudId, String cloudName) {
		return countRequests(cloudId, cloudName, "DOD");
	}

	public long getTotalNumberOfDownloadRequest(int cloudId, String cloudName) {
		return countRequests(cloudId, cloudName, "DOWNLOAD");
	}

	public long getTotalNumberOfUploadRequest(int cloudId, String cloudName) {
		return countRequests(cloudId, cloudName, "UPLOAD");
	}

	/**
	 * @return the number of latest file revisions by extension, in lower case ("" for none)
	 */
	public Map<String, Long> getFileTypeCount(int cloudId, String cloudName) {
		Query query = new Query(where("cloudId").is(cloudId).and("latest").is(true));
		// Only fileName is fetched, because nothing else is read from each revision.
		query.fields().include("fileName");
		Map<String, Long> counts = new HashMap<>();
		// Streaming avoids loading every revision at once, and try-with-resources closes the
		// cursor even if counting throws.
		try (Stream<Document> revisions = mongoTemplate.stream(query, Document.class, "fileRevision").stream()) {
			// getExtension takes the text after the last dot of the name, so report.PDF counts as
			// pdf and README counts under the empty string.
			revisions.forEach(revision -> counts.merge(
					FilenameUtils.getExtension(revision.getString("fileName")).toLowerCase(Locale.ROOT), 1L, Long::sum));
		}
		logger.debug(counts.size() + " file types in " + cloudName);
		return counts;
	}

	private long countRequests(int cloudId, String cloudName, String type) {
		// Counts on the server without fetching documents. The type must match exactly, so a value
		// differing only in case counts as another type.
		long count = mongoTemplate.count(new Query(where("cloudId").is(cloudId).and("type").is(type)), "crawlRequest");
		logger.debug(count + " " + type + " requests in " + cloudName);
		return count;
	}
}
