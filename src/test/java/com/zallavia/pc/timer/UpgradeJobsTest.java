/*
 * Tests the licence, statistics and upgrade jobs. Each test seeds clouds or releases, runs one
 * job, and checks the database, files under the work folder, or the bodies that makerApi recorded
 * in its received list. MakerApiStandIn refuses every licence, and it offers releases from its
 * catalogue when they are newer than the version asked about. oldReleases seeds the installed
 * versions that the upgrade tests start from. The failure test temporarily points the
 * zallavia.api.url property at other ports and restores it afterwards.
 */
package com.zallavia.pc.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.paracloud.constant.PCHelperConstant;
import com.zallavia.pcbd.domain.Cloud;

import java.io.File;
import java.net.ServerSocket;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.bson.Document;
import org.junit.Test;

import stubs.AzureUploader;
import stubs.MakerApiStandIn;

public class UpgradeJobsTest extends JobTestSupport {

	@Test
	public void licenceRefusedLeavesCloudsButReloadsThem() throws Exception {
		cloud(1, "acme", "cloudSizeAllowed", 100L, "devicesAllowed", 3);
		insert("cloud", "cloudId", 2, "cloudName", "beta");
		// MakerApiStandIn answers each licence request with 403, so acme's stored limits must
		// survive. getClouds must still return both clouds, which are put into a TreeMap so the
		// key order is fixed.
		run("LicenseUpdateTimer");
		assertEquals(1, count("cloud", "cloudName", "acme", "cloudSizeAllowed", 100L, "devicesAllowed", 3));
		Map<String, Cloud> clouds = new TreeMap<>();
		for (Cloud cloud : context.getBean(LicenseService.class).getClouds()) {
			clouds.put(cloud.getCloudName(), cloud);
		}
		assertEquals("[acme, beta]", clouds.keySet().toString());
		assertEquals(100L, clouds.get("acme").getCloudSizeAllowed());
	}

	@Test
	public void statisticsOfEachCloudArePosted() throws Exception {
		cloud(1, "acme");
		cloud(2, "beta");
		// Cloud 1 gets two CRAWL, one UPLOAD and one DOD request and no delete, matching the
		// counts 2, 1, 1 and 0 expected in acme's body; beta has no requests at all.
		for (String type : new String[] {"CRAWL", "CRAWL", "UPLOAD", "DOD"}) {
			insert("crawlRequest", "cloudId", 1, "type", type);
		}
		insert("user", "cloudId", 1, "userName", "ann", "deleted", false);
		insert("device", "cloudId", 1, "deviceName", "pc1", "deleted", false, "createdTimestamp",
				System.currentTimeMillis());
		// Cleared so that only this run's posts are counted: two, one per cloud.
		makerApi.received.clear();
		run("StatisticsUpdaterTimer");
		assertEquals(2, makerApi.received.size());
		String acme = makerApi.received.stream().filter(x -> x.contains("<cloudName>acme<")).findAny().get();
		for (String field : new String[] {"latestCrawlRequestcount>2", "latestDeleteOperationCount>0",
				"latestDODRequestCount>1", "latestUploadRequestCount>1", "userCount>1", "activeDeviceCount>1",
				"deviceName>pc1"}) {
			// Each field is matched as an element and its value, e.g. "<userCount>1<"; the whole
			// body becomes the failure message.
			assertTrue(acme, acme.contains("<" + field + "<"));
		}
		String beta = makerApi.received.stream().filter(x -> x.contains("<cloudName>beta<")).findAny().get();
		assertTrue(beta, beta.contains("<latestCrawlRequestcount>0<") && beta.contains("<userCount>0<"));
	}

	@Test
	public void newerServerAndClientReleasesAreDownloadedAndInstalled() throws Exception {
		oldReleases();
		// The job must fetch install.sh and the Windows client and update r2 to 5.1.0 with a
		// download link, while r1 keeps 1.0.0 in the database.
		run("CloudUpdateTimer");
		assertTrue(FileUtils.contentEquals(new File("stubs/releases/install.sh"), new File(work, "download/install.sh")));
		File installed = new File(work, "download/installed");
		// Polled up to 50 × 100 ms = 5 s, since download/installed may appear only after run
		// returns.
		for (int i = 0; i < 50 && !installed.exists(); i++) {
			Thread.sleep(100);
		}
		assertTrue("install script not run", installed.exists());
		assertTrue(FileUtils.contentEquals(new File("stubs/releases/blusync-windows.bin"), new File(work, "clients/Windows")));
		Document windows = mongo.getCollection("release").find(new Document("_id", "r2")).first();
		assertEquals("5.1.0", windows.getString("productVersion"));
		assertTrue(windows.getString("downloadLink").endsWith("/api/download/blusync-windows.bin"));
		assertEquals(1, count("release", "_id", "r1", "productVersion", "1.0.0"));
	}

	@Test
	public void unreachableApiOrFailedDownloadsKeepWhatIsInstalled() throws Exception {
		oldReleases();
		File client = new File(work, "clients/Windows");
		FileUtils.writeStringToFile(client, "old", "UTF-8");
		String api = System.getProperty("zallavia.api.url");
		// Binding port 0 and closing the socket yields a local port with nothing listening, so the
		// first run meets a refused connection.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("zallavia.api.url", "https://localhost:" + closed.getLocalPort() + "/api");
		}
		try {
			run("CloudUpdateTimer");
			// newer releases are offered, but their files are not there
			MakerApiStandIn noFiles = new MakerApiStandIn(0, new File("target/standin-keys"),
					new File("stubs/releases.properties"), new File(work, "none")).start();
			System.setProperty("zallavia.api.url", "https://localhost:" + noFiles.getPort() + "/api");
			run("CloudUpdateTimer");
		} finally {
			System.setProperty("zallavia.api.url", api);
		}
		// After both runs the old client bytes, the absence of install.sh and r2 at 5.0.0 must all
		// remain.
		assertEquals("old", FileUtils.readFileToString(client, "UTF-8"));
		assertFalse(new File(work, "download/install.sh").exists());
		assertEquals(1, count("release", "_id", "r2", "productVersion", "5.0.0"));
	}

	@Test
	public void serverReleaseIsDownloadedFromBlobStore() throws Exception {
		File war = new File(work, "paracloudjob.war");
		String content = "war " + System.nanoTime();
		FileUtils.writeStringToFile(war, content, "UTF-8");
		// The connection string uses the storage account name and key from PCHelperConstant, and
		// AzureUploader stores the war in container 150402 under its file name.
		AzureUploader.main(new String[] {"DefaultEndpointsProtocol=https;AccountName="
				+ PCHelperConstant.getPropertyFileValueAzureStorageAccountName() + ";AccountKey="
				+ PCHelperConstant.getPropertyFileValueAzureStorageAccountKey(), war.getPath()});
		insert("release", "_id", "w", "productFamily", "PCBWAR", "productMinorGroup", "");
		run("ServerUpgradeTimer");
		// The job is expected to write the war to this fixed absolute path, outside the work
		// folder.
		assertEquals(content, FileUtils.readFileToString(new File("/usr/share/serverupgrade/paracloudjob.war"), "UTF-8"));
	}

	/**
	 * Installed releases: Paracloud 1.0.0 (r1) and Blusync Windows 5.0.0 (r2).
	 */
	private static void oldReleases() {
		insert("release", "_id", "r1", "productFamily", "Paracloud", "productMinorGroup", "None", "productVersion",
				"1.0.0", "status", "ACTIVE");
		insert("release", "_id", "r2", "productFamily", "Blusync", "productMinorGroup", "Windows", "productVersion",
				"5.0.0", "status", "ACTIVE");
	}
}
