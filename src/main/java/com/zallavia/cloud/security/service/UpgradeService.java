/*
 * Reads and saves Release documents through the MongoTemplate set by setMongoTemplate. It can
 * return all releases, return the one for a product family and minor group, or write one back.
 */
package com.zallavia.cloud.security.service;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.zallavia.pcbd.domain.Release;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * The releases of the products installed here.
 */
public class UpgradeService {

	private static Logger logger = LoggerFactory.getLogger(UpgradeService.class);

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	public List<Release> loadAllRelease() {
		return mongoTemplate.findAll(Release.class);
	}

	/**
	 * @return the first release of that family and minor group, null when there is none
	 */
	public Release getReleaseVersionForClientMinorVersionType(String family, String minorGroup) {
		// No sort is given, so findOne returns the first match in the collection's natural order.
		// When several releases share the family and group, which one comes back is not fixed.
		return mongoTemplate.findOne(query(where("productFamily").is(family).and("productMinorGroup").is(minorGroup)),
				Release.class);
	}

	public void updateReleaseDetail(Release release) {
		// save inserts the release when it has no id and otherwise replaces the stored document
		// with that id, so every field is written, not only the version.
		mongoTemplate.save(release);
		logger.debug("release " + release.getReleaseId() + " now at " + release.getProductVersion());
	}
}
