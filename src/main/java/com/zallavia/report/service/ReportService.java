/*
 * Builds two backup reports for one cloud, through a MongoTemplate and a report folder that must
 * both be set before use. The history method turns two day strings into a half-open millisecond
 * range. It then queries the batches of one user's device that ended in that range, newest first,
 * and maps each to a label and a formatted end time. The overview method queries the cloud's
 * devices that carry a backup overview, sorted by user and then device name. It writes them as
 * rows of a one-sheet workbook in the cloud's own subfolder, and fillRow puts each value in the
 * next cell.
 */
package com.zallavia.report.service;

import static org.springframework.data.mongodb.core.query.Criteria.where;

import com.zallavia.paracloud.element.BackupHistoryElement;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;

/**
 * Backup reports: the backup history of a device and the backup overview sheet of a cloud.
 */
public class ReportService {

	private static Logger logger = LoggerFactory.getLogger(ReportService.class);

	/**
	 * Column titles of the overview sheet; their order must match the order of the values each
	 * device row is filled with.
	 */
	private static final String[] OVERVIEW_HEADER = { "User Name", "Device Name", "Last Backup Status",
			"Last Backup Start Time", "Last Successful Backup" };

	private MongoTemplate mongoTemplate;
	/**
	 * Must be set before createExcelForBackupOverview is called; each cloud writes into a
	 * subfolder named by its id.
	 */
	private String reportPath;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	/**
	 * @param reportPath
	 *            the folder under which each cloud's reports are written
	 */
	public void setReportPath(String reportPath) {
		this.reportPath = reportPath;
	}

	/**
	 * @param startDate
	 *            first day, MM/dd/yyyy
	 * @param endDate
	 *            last day, MM/dd/yyyy
	 * @return the device's batches that ended in those days, newest first
	 */
	public List<BackupHistoryElement> getBackupHistoryElement(int cloudId, String cloudName, String userName,
			String deviceName, String startDate, String endDate) {
		// A new formatter is made on each call because SimpleDateFormat is not thread safe. It
		// parses in the default time zone and is lenient by default, so out-of-range fields roll
		// over instead of failing.
		SimpleDateFormat day = new SimpleDateFormat("MM/dd/yyyy");
		long from;
		long to;
		try {
			from = day.parse(startDate).getTime();
			// Adds 86,400,000 ms so the range ends at the midnight after endDate, which the lt
			// below excludes; with both strings naming the same day the range covers exactly that
			// day.
			to = day.parse(endDate).getTime() + TimeUnit.DAYS.toMillis(1);
		} catch (ParseException e) {
			// A parse failure becomes an unchecked exception carrying both inputs, so callers need
			// not handle ParseException.
			throw new IllegalArgumentException("dates must be MM/dd/yyyy: " + startDate + ", " + endDate, e);
		}
		Query query = new Query(where("cloudId").is(cloudId).and("user.userName").is(userName)
				.and("device.deviceName").is(deviceName).and("batchEndTimestamp").gte(from).lt(to))
				.with(Sort.by(Sort.Direction.DESC, "batchEndTimestamp"));
		SimpleDateFormat endTime = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		List<BackupHistoryElement> history = new ArrayList<>();
		for (BackupBatch batch : mongoTemplate.find(query, BackupBatch.class)) {
			BackupHistoryElement element = new BackupHistoryElement();
			// Only a status equal to the name of COMPLETED counts as success; every other value,
			// null included, is labelled failed.
			element.setAction(BackupBatch.STATUS.COMPLETED.name().equals(batch.getStatus()) ? "Successfully Completed"
					: "Backup failed");
			// DateFormat.format(Object) accepts a Date or a Number of epoch milliseconds; the end
			// time is shown in the default time zone.
			element.setEndTime(endTime.format(batch.getBatchEndTimestamp()));
			history.add(element);
		}
		return history;
	}

	/**
	 * Writes &lt;reportPath&gt;/&lt;cloudId&gt;/BackupOverview.xlsx: a header row and a row per device
	 * of the cloud that has a backup overview.
	 */
	public void createExcelForBackupOverview(int cloudId) {
		// ne(null) also excludes documents where the field is missing, so overview below is never
		// null.
		Query query = new Query(where("cloudId").is(cloudId).and("deviceBackupOverView").ne(null))
				.with(Sort.by("user.userName", "deviceName"));
		File file = new File(new File(reportPath, String.valueOf(cloudId)), "BackupOverview.xlsx");
		// The result of mkdirs is not checked; if the folder cannot be made, opening the stream
		// fails with an IOException that is caught below.
		file.getParentFile().mkdirs();
		// Both resources close in reverse order; opening the stream truncates an existing report
		// before the query runs.
		try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
			Sheet sheet = workbook.createSheet("Backup Overview");
			fillRow(sheet.createRow(0), OVERVIEW_HEADER);
			for (Device device : mongoTemplate.find(query, Device.class)) {
				DeviceBackupOverView overview = device.getDeviceBackupOverView();
				// getLastRowNum is 0 after the header row, so devices fill rows 1, 2, 3 and so on
				// in query order.
				fillRow(sheet.createRow(sheet.getLastRowNum() + 1),
						new String[] { device.getUser().getUserName(), device.getDeviceName(),
								overview.getLastBkpStatus(), overview.getLastBkpStartTime(),
								overview.getLastSuccessfulBkp() });
			}
			workbook.write(out);
			logger.debug("backup overview of cloud " + cloudId + " written to " + file);
		} catch (IOException e) {
			// The error is logged and not rethrown, so the method returns normally whether or not
			// the file was written; the stack trace is logged only at debug level.
			logger.error("IOException writing " + file + ": " + e.getMessage());
			logger.debug("IOException ", e);
		}
	}

	private static void fillRow(Row row, String[] values) {
		for (int i = 0; i < values.length; i++) {
			row.createCell(i).setCellValue(values[i]);
		}
	}
}
