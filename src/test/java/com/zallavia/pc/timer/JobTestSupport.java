/*
 * Starts mail, directory, database and API servers in the process and sets system properties
 * pointing at them and at a temporary work folder, all before the Spring context reads its
 * settings. The context, template, mail server and scheduler are kept in static fields for
 * subclasses. A job listener pushes each finished job's key and exception onto a queue, which run
 * drains to wait for the job it triggered. The document, insert, cloud and count helpers build
 * documents from alternating name and value arguments.
 */
package com.zallavia.pc.timer;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.zallavia.cloud.security.service.LicenseService;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.bson.Document;
import org.junit.Before;
import org.junit.BeforeClass;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.listeners.JobListenerSupport;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.data.mongodb.core.MongoTemplate;

import de.bwaldvogel.mongo.MongoServer;
import stubs.LdapStandIn;
import stubs.MakerApiStandIn;
import stubs.MongoStandIn;
import stubs.Office365TokenStandIn;
import stubs.SmtpStandIn;

/**
 * Loads applicationContext.xml as the war does, its settings pointed at in-process stand-ins, and
 * runs jobs through its scheduler. The context is shared by all tests; each starts on an empty
 * database.
 */
public abstract class JobTestSupport {

	protected static ClassPathXmlApplicationContext context;
	protected static MongoTemplate mongo;
	protected static GreenMail mail;
	protected static MakerApiStandIn makerApi;
	/** holds clouds/, reports/, download/ and clients/ */
	protected static File work;
	private static Scheduler scheduler;
	private static final BlockingQueue<Object[]> ENDED = new LinkedBlockingQueue<>();

	@BeforeClass
	public static void startContext() throws Exception {
		// Every test class runs this, but the static fields persist across classes in one JVM, so
		// the servers and context start only once.
		if (context != null) {
			return;
		}
		work = Files.createTempDirectory("paracloudjob").toFile();
		// Port 0 lets the system pick a free port; the actual ports are read back when the URLs
		// below are built.
		MongoServer mongoServer = MongoStandIn.start(0);
		mail = SmtpStandIn.start(13025);
		LdapStandIn.start(13389, "dc=example,dc=com", new File("src/test/resources/people.ldif").getPath());
		makerApi = MakerApiStandIn.start(0);
		Office365TokenStandIn tokens = Office365TokenStandIn.start(0);
		// These properties must be set before the context is created below, because it resolves
		// its placeholders while loading.
		System.setProperty("mongo.uri", "mongodb://127.0.0.1:" + mongoServer.getLocalAddress().getPort() + "/paracloud");
		System.setProperty("mail.smtp.port", "13025");
		System.setProperty("ldap.url", "ldap://127.0.0.1:13389");
		System.setProperty("zallavia.api.url", "https://localhost:" + makerApi.getPort() + "/api");
		System.setProperty("office365.token.url", "http://127.0.0.1:" + tokens.getPort() + "/token");
		System.setProperty("javax.net.ssl.trustStore", makerApi.getTrustStore().getAbsolutePath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		System.setProperty("report.path", work + "/reports");
		System.setProperty("zallavia.folder.base.path", work + "/clouds");
		System.setProperty("paracloud.download.path", work + "/download/");
		System.setProperty("client.download.path", work + "/clients/");
		Properties settings = new Properties();
		settings.load(JobTestSupport.class.getResourceAsStream("/paracloud.properties"));
		for (String name : settings.stringPropertyNames()) {
			if (name.startsWith("cron.")) {
				// no job fires by itself while the tests run
				System.setProperty(name, "0 0 0 1 1 ? 2099");
			}
		}
		context = new ClassPathXmlApplicationContext("applicationContext.xml");
		mongo = context.getBean(MongoTemplate.class);
		scheduler = context.getBean(Scheduler.class);
		// Registered once on the shared scheduler, so every job triggered later reports through
		// it.
		scheduler.getListenerManager().addJobListener(new JobListenerSupport() {
			@Override
			public String getName() {
				return "test";
			}

			@Override
			public void jobWasExecuted(JobExecutionContext job, JobExecutionException e) {
				// The exception is null when the job ended normally.
				ENDED.add(new Object[] {job.getJobDetail().getKey(), e});
			}
		});
	}

	@Before
	public void emptyDatabase() throws Exception {
		// Dropping the database and clearing mail, the work folder's contents and the admins-only
		// property keep each test independent; cleanDirectory keeps the work folder itself.
		mongo.getDb().drop();
		mail.purgeEmailFromAllMailboxes();
		FileUtils.cleanDirectory(work);
		System.clearProperty("emails.to.admins.only");
	}

	/** Runs the job through the scheduler and waits for its end; it must end without an exception. */
	protected static void run(String job) throws Exception {
		// Cleared first so that a completion left from an earlier run is not taken for this one;
		// completions of other jobs are skipped by the loop.
		ENDED.clear();
		scheduler.triggerJob(new JobKey(job));
		while (true) {
			// Waits up to 60 seconds for each completion; a null poll fails with the job's name.
			Object[] ended = ENDED.poll(60, TimeUnit.SECONDS);
			assertTrue(job + " did not end", ended != null);
			if (ended[0].equals(new JobKey(job))) {
				assertNull(ended[1]);
				return;
			}
		}
	}

	/** A document of the given names and values. */
	protected static Document document(Object... namesAndValues) {
		Document document = new Document();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			// Names sit at even indexes and values at odd ones; an odd-length array throws
			// ArrayIndexOutOfBoundsException on its last name.
			document.append((String) namesAndValues[i], namesAndValues[i + 1]);
		}
		return document;
	}

	/** Inserts a document of the given names and values. */
	protected static Document insert(String collection, Object... namesAndValues) {
		Document document = document(namesAndValues);
		mongo.insert(document, collection);
		return document;
	}

	/** Adds a cloud, with its folder, and reloads the clouds. */
	protected static File cloud(int cloudId, String cloudName, Object... namesAndValues) {
		Document cloud = document("cloudId", cloudId, "cloudName", cloudName);
		// Extra pairs are applied after cloudId and cloudName, so they add settings such as
		// devicesAllowed or replace those two.
		cloud.putAll(document(namesAndValues));
		mongo.insert(cloud, "cloud");
		// The license service reloads its cloud mappings, so jobs run afterwards see the newly
		// inserted cloud.
		context.getBean(LicenseService.class).reInitialiseCloudMappings();
		// The folder lies under work/clouds, the base path set above, so files the tests create
		// there count as that cloud's stored data.
		File folder = new File(work, "clouds/" + cloudName);
		folder.mkdirs();
		return folder;
	}

	protected static long count(String collection, Object... namesAndValues) {
		return mongo.getCollection(collection).countDocuments(document(namesAndValues));
	}
}
