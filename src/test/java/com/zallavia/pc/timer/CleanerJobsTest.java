/*
 * Runs each cleanup job of the application context once against a seeded database and checks which
 * documents survive. Each test first creates cloud 1. It then reads results back through values
 * and count, comparing sets so that document order does not matter. Documents tagged with an n
 * field let a test name exactly which ones must remain. Documents of cloud 2 or of other users
 * check that a job touches only what it targets.
 */
package com.zallavia.pc.timer;

import static org.junit.Assert.assertEquals;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.Test;

public class CleanerJobsTest extends JobTestSupport {

	/**
	 * Typed long so multiples such as 31 * DAY are computed in long arithmetic.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;
	/**
	 * Taken when the test instance is made, before the job runs, so offsets of one millisecond or
	 * one day stay on the intended side of the job's own clock.
	 */
	private final long now = System.currentTimeMillis();

	private static Set<Object> set(Object... values) {
		return new HashSet<>(Arrays.asList(values));
	}

	/** the field's values in the collection's documents that match the filter */
	private static Set<Object> values(String collection, String field, Object... filter) {
		Set<Object> values = new HashSet<>();
		// A document lacking the field adds null, so null in a result set means some matched
		// document had no such field.
		mongo.getCollection(collection).find(document(filter)).forEach(d -> values.add(d.get(field)));
		return values;
	}

	@Test
	public void auditHistoryOlderThanThirtyDaysIsRemoved() throws Exception {
		cloud(1, "acme");
		// Only the 31-day-old entry of cloud 1 may go; cloud 2 has no cloud document, and its
		// equally old entry must be kept.
		insert("auditHistory", "cloudId", 1, "timestamp", now - 31 * DAY);
		insert("auditHistory", "cloudId", 1, "timestamp", now - 29 * DAY);
		insert("auditHistory", "cloudId", 2, "timestamp", now - 31 * DAY);
		run("AuditHistoryCleanerTimer");
		assertEquals(1, count("auditHistory", "cloudId", 1));
		assertEquals(1, count("auditHistory", "cloudId", 2));
	}

	@Test
	public void syncOverviewOlderThanThirtyDaysIsRemoved() throws Exception {
		cloud(1, "acme");
		insert("syncOverview", "cloudId", 1, "n", 1, "timestamp", now - 31 * DAY);
		insert("syncOverview", "cloudId", 1, "n", 2, "timestamp", now - 29 * DAY);
		insert("syncOverview", "cloudId", 2, "n", 3, "timestamp", now - 31 * DAY);
		run("DeleteSyncOverviewTimer");
		assertEquals(set(2, 3), values("syncOverview", "n"));
	}

	@Test
	public void usersPastAutoDeleteOnAreMarkedDeleted() throws Exception {
		cloud(1, "acme");
		// Three cases: already past, zero, and a day ahead. Only u0 may end up deleted, so a zero
		// date is expected to trigger no deletion.
		long[] autoDeleteOn = {now - 1, 0, now + DAY};
		for (int i = 0; i < 3; i++) {
			insert("user", "cloudId", 1, "userName", "u" + i, "autoDeleteOn", autoDeleteOn[i], "deleted", false);
		}
		run("AutoDeletionOfUsersTimer");
		assertEquals(set("u0"), values("user", "userName", "deleted", true));
	}

	@Test
	public void expiredTokensAndThoseBeyondDevicesAllowedAreRemoved() throws Exception {
		cloud(1, "acme", "devicesAllowed", 2);
		insert("user", "cloudId", 1, "userName", "u", "deleted", false);
		// n, created, expiry, limitedValidity (1)
		long[][] tokens = {{1, now, now - 1, 0}, {2, now - 4 * DAY, now + DAY, 0}, {3, now - 3 * DAY, now + DAY, 0},
				{4, now - 2 * DAY, now + DAY, 0}, {5, now, now - 1, 1}, {6, now - 5 * DAY, now + DAY, 1}};
		// With devicesAllowed 2, tokens 1 and 5 go as expired. Of the unexpired unlimited tokens
		// 2, 3 and 4, the oldest (2) goes so that two remain. Token 6 is older still but has
		// limited validity and must be kept.
		for (long[] t : tokens) {
			insert("authorizationToken", "cloudId", 1, "userName", "u", "n", (int) t[0], "createdTimestamp", t[1],
					"expiryTimestamp", t[2], "limitedValidity", t[3] == 1);
		}
		// Expired but owned by a user with no user document; it must survive, so only tokens of
		// known users are expected to be cleaned.
		insert("authorizationToken", "cloudId", 1, "userName", "nobody", "n", 7, "expiryTimestamp", now - 1);
		run("AuthorizationTokenCleanerTimer");
		assertEquals(set(3, 4, 6, 7), values("authorizationToken", "n"));
	}

	@Test
	public void deletedUsersDataGoesAndImagesOfDeletedUsersAndDevicesAreDereferenced() throws Exception {
		cloud(1, "acme");
		// Each user gets a device, a batch and one document in each per-user collection; all of
		// them must go for gone and stay for live.
		for (String u : new String[] {"gone", "live"}) {
			Document user = new Document("userName", u);
			insert("user", "cloudId", 1, "userName", u, "deleted", u.equals("gone"));
			insert("device", "cloudId", 1, "deviceName", "d1", "user", user, "deleted", false);
			insert("backupBatch", "cloudId", 1, "user", user, "device", new Document("deviceName", "d1"));
			for (String c : new String[] {"authorizationToken", "fileRevision", "backupFile"}) {
				insert(c, "cloudId", 1, "userName", u);
			}
		}
		insert("device", "cloudId", 1, "deviceName", "d2", "user", new Document("userName", "live"), "deleted", true);
		// Image 0 belongs to the deleted user and image 1 to the deleted device d2, so both go.
		// Chunk a drops from 1 to 0, b from 2 to 0 through both images, and c from 2 to 1 through
		// image 1. Only chunks reaching 0 get markedForDelete.
		Object[][] images = {{"gone", "d1", List.of("a", "b")}, {"live", "d2", List.of("b", "c")}, {"live", "d1", List.of("c")}};
		for (int i = 0; i < 3; i++) {
			insert("backupImage", "cloudId", 1, "n", i, "userName", images[i][0], "deviceName", images[i][1], "chunks", images[i][2]);
			insert("chunk", "cloudId", 1, "sha", "abc".substring(i, i + 1), "refCount", i == 0 ? 1 : 2);
		}
		run("DeletedUserCleanerTimer");
		for (String c : new String[] {"user", "authorizationToken", "fileRevision", "backupFile"}) {
			assertEquals(set("live"), values(c, "userName"));
		}
		assertEquals(set(new Document("userName", "live")), values("device", "user"));
		assertEquals(set(new Document("userName", "live")), values("backupBatch", "user"));
		assertEquals(set(2), values("backupImage", "n"));
		assertEquals(set("a", "b"), values("chunk", "sha", "refCount", 0, "markedForDelete", true));
		// A null filter value also matches a missing field, so chunk c must carry no
		// markedForDelete at all.
		assertEquals(set("c"), values("chunk", "sha", "refCount", 1, "markedForDelete", null));
	}

	@Test
	public void backupFilesOfDeletedOrMissingImagesAreRemovedAndTheirChunksMarked() throws Exception {
		cloud(1, "acme");
		insert("user", "cloudId", 1, "userName", "u", "deleted", false);
		// Image 0 is live, image 1 is deleted and image 2 is never inserted. Files 1 and 2 must go
		// and chunks s1 and s2 be marked, while file 0 and chunk s0 stay.
		ObjectId[] images = {new ObjectId(), new ObjectId(), new ObjectId()};
		insert("backupImage", "_id", images[0], "cloudId", 1, "userName", "u", "deleted", false);
		insert("backupImage", "_id", images[1], "cloudId", 1, "userName", "u", "deleted", true);
		for (int i = 0; i < 3; i++) {
			insert("backupFile", "cloudId", 1, "userName", "u", "n", i, "backupImageId", images[i], "chunks", List.of("s" + i));
			insert("chunk", "cloudId", 1, "sha", "s" + i, "refCount", 1);
		}
		run("DeleteExternalStorageDataTimer");
		assertEquals(set(0), values("backupFile", "n"));
		assertEquals(set("s1", "s2"), values("chunk", "sha", "markedForDelete", true));
	}

	@Test
	public void pagesOfBackupFilesAreReadAfterEarlierPagesWereDeleted() throws Exception {
		// 601 dead files: page 0 (0-299) goes, page 1 of the 301 left is file 600, page 2 is empty
		cloud(1, "acme");
		insert("user", "cloudId", 1, "userName", "u", "deleted", false);
		List<Document> files = new ArrayList<>();
		for (int i = 0; i < 601; i++) {
			files.add(new Document("_id", new ObjectId()).append("cloudId", 1).append("userName", "u").append("n", i)
					.append("backupImageId", new ObjectId()));
		}
		mongo.insert(files, "backupFile");
		run("DeleteExternalStorageDataTimer");
		// range(300, 600) excludes 600, so the survivors are files 300 to 599, the files the
		// second page skipped over.
		assertEquals(IntStream.range(300, 600).boxed().collect(Collectors.toSet()), values("backupFile", "n"));
	}

	@Test
	public void expiredSharesAreRemovedAndTheirFilesUnshared() throws Exception {
		cloud(1, "acme");
		insert("miniCloud", "cloudId", 1, "miniCloudName", "MC1", "members", List.of("a", "b"));
		// Local midnight of today. The shares valid until today and until 0 must both stay, so
		// neither counts as expired.
		long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
		Object[][] shares = {{"/home", "y.txt", now - DAY}, {"/home", "t.txt", today}, {"/home", "z.txt", 0L},
				{"/mc1/docs", "m.txt", now - DAY}};
		for (Object[] s : shares) {
			insert("sharedFileImage", "cloudName", "acme", "userName", "a", "devicePath", s[0], "fileName", s[1], "validUntil", s[2]);
			for (String u : new String[] {"a", "b"}) {
				for (boolean latest : new boolean[] {true, false}) {
					insert("fileRevision", "cloudId", 1, "userName", u, "devicePath", s[0], "fileName", s[1],
							"latest", latest, "shared", true, "n", s[1] + u + latest);
				}
			}
		}
		run("FileSharingCleanerTimer");
		assertEquals(set("t.txt", "z.txt"), values("sharedFileImage", "fileName"));
		// y.txt is unshared only on owner a's latest revision. m.txt, under /mc1, is unshared on
		// the latest revisions of both a and b. Non-latest revisions stay shared.
		assertEquals(set("y.txtatrue", "m.txtatrue", "m.txtbtrue"), values("fileRevision", "n", "shared", false));
	}
}
