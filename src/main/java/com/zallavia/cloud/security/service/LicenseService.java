package com.zallavia.cloud.security.service;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.paracloud.constant.PCHelperConstant;
import com.zallavia.paracloud.util.DiskSpaceHelper;
import com.zallavia.paracloud.util.JaxBSerializerHelper;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.User;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Update;

/**
 * The licensed clouds, kept in a name-to-cloud map loaded from the cloud collection on first use,
 * and their licences as the maker's API grants them.
 */
public class LicenseService {

	private static Logger logger = LoggerFactory.getLogger(LicenseService.class);

	private MongoTemplate mongoTemplate;
	private Map<String, Cloud> cloudMap;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	private synchronized Map<String, Cloud> getCloudMap() {
		if (cloudMap == null) {
			reInitialiseCloudMappings();
		}
		return cloudMap;
	}

	/**
	 * @return the licensed clouds
	 */
	public List<Cloud> getClouds() {
		return new ArrayList<Cloud>(getCloudMap().values());
	}

	/**
	 * Reloads the name-to-cloud map from the cloud collection.
	 */
	public synchronized void reInitialiseCloudMappings() {
		Map<String, Cloud> clouds = new LinkedHashMap<String, Cloud>();
		for (Cloud cloud : mongoTemplate.findAll(Cloud.class)) {
			clouds.put(cloud.getCloudName(), cloud);
		}
		cloudMap = clouds;
		logger.debug("cloud mappings loaded: " + clouds.keySet());
	}

	/**
	 * @return the licence of the named cloud
	 */
	public CloudLicenseTo validateLicense(String cloudName) {
		return new CloudLicenseTo(getCloudMap().get(cloudName));
	}

	/**
	 * @return {KB used by the files under the user's folder of the cloud, the user's allowance in
	 *         GB or defaultSizeAllowed when the user has none}
	 */
	public long[] getUserStorage(int cloudId, long defaultSizeAllowed, String userName) {
		String cloudName = null;
		for (Cloud cloud : getCloudMap().values()) {
			if (cloud.getCloudId() == cloudId) {
				cloudName = cloud.getCloudName();
			}
		}
		long used = DiskSpaceHelper.spaceUsedInKB(
				new File(PCHelperConstant.getPropertyFileValueZallaviaFolderBasePath(cloudName), userName));
		User user = mongoTemplate.findOne(query(where("cloudId").is(cloudId).and("userName").is(userName)), User.class);
		long sizeAllowed = user.getSizeAllowed() == 0 ? defaultSizeAllowed : user.getSizeAllowed();
		return new long[] {used, sizeAllowed};
	}

	/**
	 * Asks the maker's API for the licence of the cloud; on 200 its answer (a cloud in XML) sets
	 * the cloud's cloudSizeAllowed and devicesAllowed.
	 *
	 * @return the HTTP status, -1 when there is no answer
	 */
	public int updateLicenseFromZallaviaApi(String cloudName) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(
					PCHelperConstant.getPropertyFileValueZallaviaApiUrl() + "/license").openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(cloudName.getBytes(StandardCharsets.UTF_8));
			}
			int status = connection.getResponseCode();
			if (status == HttpURLConnection.HTTP_OK) {
				String xml;
				try (InputStream in = connection.getInputStream()) {
					xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				}
				Cloud licensed = JaxBSerializerHelper.unmarshall(xml, Cloud.class);
				if (licensed != null) {
					mongoTemplate.updateFirst(query(where("cloudName").is(cloudName)),
							new Update().set("cloudSizeAllowed", licensed.getCloudSizeAllowed())
									.set("devicesAllowed", licensed.getDevicesAllowed()), Cloud.class);
				}
			}
			logger.debug("licence update of " + cloudName + " answered " + status);
			return status;
		} catch (IOException e) {
			logger.error("IOException : " + e.getMessage());
			return -1;
		}
	}
}
