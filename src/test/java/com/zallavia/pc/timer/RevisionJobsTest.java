/*
 * Tests the two revision clean-up jobs through runRevisionRules, which seeds three clouds with
 * three revisions of one file, both as documents and as files in each cloud's folder. It then runs
 * the job and checks which revisions survive; the two tests differ only in job and collection. A
 * third test seeds 502 fileRevision documents to check that clean-up goes past the first 500.
 */
package com.zallavia.pc.timer;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.Test;

public class RevisionJobsTest extends JobTestSupport {

	/**
	 * Three revisions of a file, stored under the folder, in clouds keeping 2 (versioning), 1 (no
	 * versioning, revisionCount 5) and, for a cloud whose folder is gone, 1.
	 */
	private static void runRevisionRules(String job, String collection) throws Exception {
		// cloud returns each cloud's folder, and the revision files are touched in it under their
		// storagePath.
		File[] folders = {cloud(1, "acme", "versioningEnabled", true, "revisionCount", 2),
				cloud(2, "flat", "versioningEnabled", false, "revisionCount", 5),
				cloud(3, "gone", "versioningEnabled", true, "revisionCount", 1)};
		for (int c = 0; c < 3; c++) {
			for (long t = 1; t <= 3; t++) {
				FileUtils.touch(new File(folders[c], "u/a.txt." + t));
				insert(collection, "cloudId", c + 1, "userName", "u", "devicePath", "/docs", "fileName", "a.txt",
						"latest", t == 3, "timestamp", t, "storagePath", "u/a.txt." + t, "shared", false);
			}
		}
		// Cloud 3's folder is removed before the run, and all three of its documents are expected
		// to stay; hence kept[2] is 3 and the file checks stop at c < 2.
		FileUtils.deleteDirectory(folders[2]);
		run(job);
		int[] kept = {2, 1, 3};
		for (int c = 0; c < 3; c++) {
			assertEquals(kept[c], count(collection, "cloudId", c + 1));
			for (long t = 1; t <= 3 && c < 2; t++) {
				// Worked case for cloud 1, kept 2: t > 1, so revisions 2 and 3 remain as document
				// and file, and revision 1 is gone from both.
				assertEquals(t > 3 - kept[c], count(collection, "cloudId", c + 1, "timestamp", t) == 1);
				assertEquals(t > 3 - kept[c], new File(folders[c], "u/a.txt." + t).exists());
			}
		}
	}

	@Test
	public void olderFileRevisionsAreRemovedWithTheirFiles() throws Exception {
		runRevisionRules("DeleteFileTimerImpl", "fileRevision");
		assertEquals(1, count("task", "cloudId", 1));
		assertEquals(0, count("task", "cloudId", 3));
	}

	@Test
	public void olderBackupRevisionsAreRemovedWithTheirFiles() throws Exception {
		runRevisionRules("BackupDeleteFileTimerImpl", "backupRevision");
	}

	@Test
	public void fileRevisionsAfterTheFirst500AreCleanedToo() throws Exception {
		cloud(1, "acme", "versioningEnabled", true, "revisionCount", 1);
		List<Document> revisions = new ArrayList<>();
		// i = 0 to 500 give 501 latest revisions f0 to f500 at timestamp 2; i = 501 adds an older
		// f500 at timestamp 1, the only one expected to go, leaving 501.
		for (int i = 0; i <= 501; i++) {
			revisions.add(new Document("_id", new ObjectId()).append("cloudId", 1).append("userName", "u")
					.append("devicePath", "/docs").append("fileName", "f" + Math.min(i, 500))
					.append("latest", i <= 500).append("timestamp", i <= 500 ? 2L : 1L));
		}
		mongo.insert(revisions, "fileRevision");
		run("DeleteFileTimerImpl");
		assertEquals(501, count("fileRevision"));
		assertEquals(0, count("fileRevision", "timestamp", 1L));
	}
}
