/*
 * Tests the report jobs against the database and work folder that JobTestSupport provides. Each
 * test seeds documents with insert, runs one named job with run, then reads back what the job left
 * behind. The first test checks the backup overview written into each device document. The second
 * checks the workbook exported under reports/<cloudId>. The third checks only that the external
 * storage job writes its log line to standard error. overview and row fetch the values that the
 * assertions compare.
 */
package com.zallavia.pc.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.bson.Document;
import org.junit.Test;

public class ReportJobsTest extends JobTestSupport {

	/**
	 * One hour in milliseconds, so every batch timestamp below is in epoch millis.
	 */
	private static final long HOUR = 3600_000L;

	/**
	 * Returns the deviceBackupOverView field of the first device with that name, or null when the
	 * field is absent; if no such device exists, first() gives null and the get call throws
	 * NullPointerException.
	 */
	private static Object overview(String device) {
		return mongo.getCollection("device").find(new Document("deviceName", device)).first().get("deviceBackupOverView");
	}

	/**
	 * Joins the string values of the row's cells with "|", e.g. "u|d1|COMPLETED|01-Jan-2024
	 * 10:00:00|-"; a numeric cell would make getStringCellValue throw.
	 */
	private static String row(Sheet sheet, int index) {
		List<String> cells = new ArrayList<>();
		sheet.getRow(index).forEach(cell -> cells.add(cell.getStringCellValue()));
		return String.join("|", cells);
	}

	@Test
	public void devicesGetTheOverviewOfTheirNewestBatches() throws Exception {
		cloud(1, "acme");
		// Starting ten hours back keeps every batch start (t + 1 h to t + 3 h) in the past.
		long t = System.currentTimeMillis() - 10 * HOUR;
		Document user = new Document("userName", "u");
		for (String device : new String[] {"d1", "d2", "d3"}) {
			insert("device", "cloudId", 1, "deviceName", device, "user", user);
		}
		// Each entry is device, status and start offset in hours. d1's newest batch (hour 3)
		// failed and its newest completed one is hour 2, so lastSuccessfulBkp is that batch's end,
		// t + 2 h + 60 s. d2 only failed, hence "-". d3 has no batch and must get no overview.
		Object[][] batches = {{"d1", "COMPLETED", 1}, {"d1", "COMPLETED", 2}, {"d1", "FAILED", 3}, {"d2", "FAILED", 1}};
		for (Object[] b : batches) {
			long start = t + (int) b[2] * HOUR;
			insert("backupBatch", "cloudId", 1, "user", user, "device", new Document("deviceName", b[0]), "status", b[1],
					"batchStartTimestamp", start, "batchEndTimestamp", start + 60_000);
		}
		run("BackupOverviewTimer");
		// The expected overview holds times as strings in this pattern, formatted with the default
		// time zone and locale.
		SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
		assertEquals(new Document("lastBkpStatus", "FAILED").append("lastBkpStartTime", format.format(t + 3 * HOUR))
				.append("lastSuccessfulBkp", format.format(t + 2 * HOUR + 60_000)), overview("d1"));
		assertEquals(new Document("lastBkpStatus", "FAILED").append("lastBkpStartTime", format.format(t + HOUR))
				.append("lastSuccessfulBkp", "-"), overview("d2"));
		assertNull(overview("d3"));
	}

	@Test
	public void overviewWorkbookHasAHeaderAndARowPerDeviceWithAnOverview() throws Exception {
		cloud(7, "acme");
		insert("device", "cloudId", 7, "deviceName", "d1", "user", new Document("userName", "u"), "deviceBackupOverView",
				new Document("lastBkpStatus", "COMPLETED").append("lastBkpStartTime", "01-Jan-2024 10:00:00")
						.append("lastSuccessfulBkp", "-"));
		insert("device", "cloudId", 7, "deviceName", "d2", "user", new Document("userName", "u"));
		run("BackupOverviewCreateExcelTimer");
		try (XSSFWorkbook book = new XSSFWorkbook(new File(work, "reports/7/BackupOverview.xlsx"))) {
			Sheet sheet = book.getSheetAt(0);
			// Row numbers 0 and 1 only: the header and d1, while d2, which has no overview, gets
			// no row.
			assertEquals(1, sheet.getLastRowNum());
			assertEquals("User Name|Device Name|Last Backup Status|Last Backup Start Time|Last Successful Backup",
					row(sheet, 0));
			assertEquals("u|d1|COMPLETED|01-Jan-2024 10:00:00|-", row(sheet, 1));
		}
	}

	@Test
	public void externalStorageJobLogsItsCall() throws Exception {
		// System.err is swapped for a buffer and restored in finally, so later tests get the real
		// stream back even if the job throws.
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		try {
			run("ExternalStorageFileImageUpdateTimer");
		} finally {
			System.setErr(err);
		}
		assertTrue(log.toString().contains("PARACLOUDJOB calling upload external storage job"));
	}
}
