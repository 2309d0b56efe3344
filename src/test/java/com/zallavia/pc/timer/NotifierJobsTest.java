package com.zallavia.pc.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.mail.internet.MimeMessage;

import org.bson.Document;
import org.junit.Test;

public class NotifierJobsTest extends JobTestSupport {

	/**
	 * HOUR is long, so DAY and its multiples are computed in long arithmetic.
	 */
	private static final long HOUR = 60L * 60 * 1000, DAY = 24 * HOUR;

	@Test
	public void backupBatchMailsStartedAndFailedBatchesInTheirWindows() throws Exception {
		cloud(1, "acme");
		long now = System.currentTimeMillis();
		batch("ann", false, "pc1", "STARTED", now - HOUR, 0);
		// The batches 1.5, 7.5 and 31 days old fall in reminder windows and yield the day, week
		// and month mails; those 3 and 8.5 days old fall between windows and send nothing.
		for (double days : new double[] {1.5, 3, 7.5, 8.5, 31}) {
			batch("ann", false, "pc1", "FAILED", now - (long) (days * DAY), 0);
		}
		run("BackupBatchJobTimer");
		assertEquals(Arrays.asList("ann@x.org: Backup failed a day ago", "ann@x.org: Backup failed a month ago",
				"ann@x.org: Backup failed a week ago", "ann@x.org: Backup not completed"), mails(false));
		// The body shows the start time in this pattern, in the default locale and time zone, so
		// the test formats it the same way.
		String started = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss").format(new Date(now - HOUR));
		assertTrue(mails(true).contains("ann@x.org: Backup not completed: Hello ann,<br>your backup that started on "
				+ started + " has not completed."));
	}

	@Test
	public void backupBatchMailsOnlyAdminOwnersWhenAdminsOnly() throws Exception {
		// emptyDatabase clears this property again before the next test.
		System.setProperty("emails.to.admins.only", "true");
		cloud(1, "acme");
		batch("ann", false, "pc1", "STARTED", System.currentTimeMillis(), 0);
		batch("boss", true, "pc2", "STARTED", System.currentTimeMillis(), 0);
		run("BackupBatchJobTimer");
		assertEquals(Arrays.asList("boss@x.org: Backup not completed"), mails(false));
	}

	@Test
	public void backupActivityMailsAdminsAboutLegalHoldDeviceIdleForADay() throws Exception {
		cloud(1, "acme");
		user("boss", "admin", true);
		user("ann", "legalHold", true);
		long now = System.currentTimeMillis();
		for (String device : new String[] {"old", "new"}) {
			insert("device", "cloudId", 1, "deviceName", device, "deleted", false, "user", new Document("userName", "ann"));
		}
		// Only old has been idle over a day (25 hours), so the one mail goes to the admin about
		// old, and none goes to ann.
		batch("ann", false, "old", "COMPLETED", now - 25 * HOUR, 0);
		batch("ann", false, "new", "COMPLETED", now - HOUR, 0);
		run("BackupActivityNotifierTimer");
		List<String> mails = mails(true);
		assertEquals(1, mails.size());
		assertTrue(mails.get(0), mails.get(0).startsWith(
				"boss@x.org: No backup activity on old: Hello boss,<br>the device old of ann has not backed up since"));
	}

	@Test
	public void diskUsageMailsInBandsOncePerKey() throws Exception {
		// A unique suffix gives cloud names unused by earlier runs, so their folders and any state
		// kept under those names start fresh.
		String tag = "_" + System.nanoTime();
		int id = 0;
		for (int percent : new int[] {90, 93, 97}) {
			File folder = cloud(++id, "disk" + percent + tag, "cloudSizeAllowed", 100L);
			sparse(new File(folder, "f"), percent);
			insert("user", "cloudId", id, "userName", "u" + percent, "emailId", "u" + percent + "@x.org");
		}
		run("DiskUsageNotifierTimer");
		// Files of 90, 93 and 97 MB against an allowance of 100: 90 gets the 90% mail, 97 the
		// nearly-full mail, and 93 none.
		assertEquals(Arrays.asList("u90@x.org: Cloud storage 90% full", "u97@x.org: Cloud storage nearly full"),
				mails(false));
		mail.purgeEmailFromAllMailboxes();
		// A second run with no change sends nothing, since each band mails a cloud only once.
		run("DiskUsageNotifierTimer");
		assertEquals(0, mail.getReceivedMessages().length);
		// a cloud that grows from the 90 band into the 99 band gets the 99 mail once
		sparse(new File(work, "clouds/disk90" + tag + "/f"), 96);
		run("DiskUsageNotifierTimer");
		run("DiskUsageNotifierTimer");
		// Growing to 96 MB moves disk90 into the nearly-full band; two runs still produce a single
		// mail.
		assertEquals(Arrays.asList("u90@x.org: Cloud storage nearly full"), mails(false));
	}

	@Test
	public void userWithin100MbOfAllowanceIsMailed() throws Exception {
		File folder = cloud(1, "acme");
		user("ann", "sizeAllowed", 1L);
		user("bob", "sizeAllowed", 2L);
		// Both use 950 MB, which is 950 / 1024 = 0.93 GB. With 1 GB allowed ann is within 100 MB,
		// while bob, with 2 GB, is not.
		sparse(new File(folder, "ann/f"), 950);
		sparse(new File(folder, "bob/f"), 950);
		Locale locale = Locale.getDefault();
		// a decimal comma in the default locale
		Locale.setDefault(Locale.GERMANY);
		try {
			run("UserLimitExceedNotifierTimer");
		} finally {
			Locale.setDefault(locale);
		}
		// The decimal point expected under a German default locale checks that the size is
		// formatted independently of the locale.
		assertEquals(Arrays.asList("ann@x.org: Storage limit nearly reached: Hello ann,<br>you use 0.93 GB of the 1 GB"
				+ " allowed to you."), mails(true));
	}

	@Test
	public void office365TokenRenewedOrReLoginMailed() throws Exception {
		cloud(1, "acme");
		user("ann", "_id", "u1");
		user("bob", "_id", "u2");
		// The token endpoint set up in JobTestSupport renews ann's refresh token and rejects
		// bob's, so only bob is asked to sign in again.
		insert("pciAuthorizationTokens", "cloudId", 1, "userId", "u1", "refreshToken", "good-refresh-token");
		insert("pciAuthorizationTokens", "cloudId", 1, "userId", "u2", "refreshToken", "unknown-token");
		run("Office365TokenExpiryTimer");
		Document ann = mongo.getCollection("pciAuthorizationTokens").find(new Document("userId", "u1")).first();
		assertNotNull(ann.getString("accessToken"));
		List<String> mails = mails(true);
		assertEquals(1, mails.size());
		assertTrue(mails.get(0), mails.get(0).startsWith("bob@x.org: Please sign in to Office 365 again: Hello bob,"));
		// The @ of the address is percent-encoded as %40 in the link's query.
		assertTrue(mails.get(0).contains("<a href=\"http://localhost:8080/portal/odbrelogin?cloudName=acme"
				+ "&uEmail=bob%40x.org&isODBLogin=true&uName=bob\">"));
		// The failed renewal also stores exactly one notification, of type 0, for bob.
		assertEquals(1, count("notification", "cloudId", 1, "type", 0, "userName", "bob"));
		assertEquals(1, count("notification"));
	}

	@Test
	public void cloudOverviewMailsWeekTableWithLdapDisplayName() throws Exception {
		cloud(1, "acme");
		user("ann");
		Document overview = new Document("lastBkpStatus", "COMPLETED").append("lastBkpStartTime", "x")
				.append("lastSuccessfulBkp", "y");
		insert("device", "cloudId", 1, "deviceName", "pc1", "deleted", false, "user",
				new Document("userName", "ann").append("emailId", "ann@x.org"), "deviceBackupOverView", overview);
		// a device that no user is assigned to is not reported
		insert("device", "cloudId", 1, "deviceName", "kiosk", "deleted", false, "deviceBackupOverView", overview);
		long now = System.currentTimeMillis();
		// A completed batch ending now puts today's date and Completed into the table row.
		batch("ann", false, "pc1", "COMPLETED", now - 1000, now);
		run("CloudOverviewTimer");
		List<String> mails = mails(true);
		assertEquals(1, mails.size());
		String today = new SimpleDateFormat("MM/dd/yyyy").format(new Date(now));
		assertTrue(mails.get(0), mails.get(0).startsWith("ann@x.org: Backup status of your devices: Hello Ann,<br>"));
		assertTrue(mails.get(0), mails.get(0).matches("(?s).*>" + today + "</td><td[^>]*>Completed</td>.*"));
		// The job fetched ann's display name from the directory and saved it, which also yields
		// the greeting Hello Ann.
		assertEquals(1, count("user", "userName", "ann", "displayName", "Ann Lee"));
	}

	private static void user(String name, Object... more) {
		// Extra pairs follow the defaults; document() appends in order, so a repeated name
		// replaces its default value.
		List<Object> all = new ArrayList<>(Arrays.asList("cloudId", 1, "userName", name, "emailId", name + "@x.org",
				"deleted", false));
		all.addAll(Arrays.asList(more));
		insert("user", all.toArray());
	}

	private static void batch(String user, boolean admin, String device, String status, long start, long end) {
		// User and device are embedded documents, matching the user.userName and device.deviceName
		// paths the services query.
		insert("backupBatch", "cloudId", 1, "user", new Document("userName", user).append("emailId", user + "@x.org")
				.append("admin", admin), "device", new Document("deviceName", device), "status", status,
				"batchStartTimestamp", start, "batchEndTimestamp", end);
	}

	private static void sparse(File file, long mb) throws Exception {
		file.getParentFile().mkdirs();
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			// Sets only the length, so 950 gives 996,147,200 bytes without writing any data.
			raf.setLength(mb * 1024 * 1024);
		}
	}

	/** "recipient: subject[: body]" of each mail received, sorted */
	private static List<String> mails(boolean body) throws Exception {
		List<String> all = new ArrayList<>();
		for (MimeMessage m : mail.getReceivedMessages()) {
			// Only the first recipient is shown; getContent returns the body, which these tests
			// compare as text.
			all.add(m.getAllRecipients()[0] + ": " + m.getSubject() + (body ? ": " + m.getContent() : ""));
		}
		// Sorting makes the result independent of delivery order.
		Collections.sort(all);
		return all;
	}
}
