/*
 * Quartz job that emails backup owners about batches still in STARTED or marked FAILED. For each
 * cloud it mails every STARTED batch on every run, and mails a FAILED batch only when the batch's
 * age since its start time falls inside one of three windows. sendEmail addresses the batch's own
 * user, and a property setting can limit mail to admin owners only. StatefulJob keeps Quartz from
 * running two copies at once.
 */
package com.zallavia.pc.timer;

import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.mail.service.CloudMailService;
import com.zallavia.paracloud.constant.PCHelperConstant;
import com.zallavia.paracloud.element.EmailProps;
import com.zallavia.paracloud.element.EmailRecipent;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.User;
import com.zallavia.rf.service.BackupBatchService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * This class sends e-mails for incomplete and failed backups.
 * 
 *
 */
public class BackupBatchJobTimer extends QuartzJobBean implements StatefulJob {

	private Logger logger = LoggerFactory.getLogger(BackupBatchJobTimer.class);

	private BackupBatchService backupBatchService;
	private LicenseService licenseService;
	private CloudMailService cloudMailService;

	/**
	 * @param licenseService
	 *            the licenseService to set
	 */
	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}

	/**
	 * @param backupBatchService
	 *            the backupBatchService to set
	 */
	public void setBackupBatchService(BackupBatchService backupBatchService) {
		this.backupBatchService = backupBatchService;
	}

	/**
	 * @param cloudMailService
	 *            the cloudMailService to set
	 */
	public void setCloudMailService(CloudMailService cloudMailService) {
		this.cloudMailService = cloudMailService;
	}

	@Override
	protected void executeInternal(JobExecutionContext context)
			throws JobExecutionException {
		List<Cloud> clouds = licenseService.getClouds();
		for (Cloud cloud : clouds) {
			// get all the in-complete backups for all the devices and send
			// email
			List<BackupBatch> incompleteBackupList = backupBatchService
					.getAllBackupBatchForStatus(cloud.getCloudId(),
							cloud.getCloudName(),
							BackupBatch.STATUS.STARTED.toString());
			// A batch still in STARTED is reported with the same failed-backup action as a
			// failure, on every run, since no age check is applied to it.
			for (BackupBatch backupBatch : incompleteBackupList) {
				sendEmail(backupBatch,
						"failed-backup");
			}

			// get all the failed backups and send email one day, one week
			// and a month or more after they started
			List<BackupBatch> failedBackupList = backupBatchService
					.getAllBackupBatchForStatus(cloud.getCloudId(),
							cloud.getCloudName(),
							BackupBatch.STATUS.FAILED.toString());
			for (BackupBatch backupBatch : failedBackupList) {
				Long diffTime = System.currentTimeMillis()
						- backupBatch.getBatchStartTimestamp();
				// Example: a failed batch that started 30 hours ago has an age of 108,000,000 ms,
				// which lies in [86,400,000, 172,800,000), so only the day mail goes out. The day
				// (1–2 days), week (7–8 days) and month (30+ days) windows do not overlap, so a
				// batch gets at most one mail per run. The month window has no upper bound, so an
				// old failure is mailed on every run.
				if (diffTime >= 24*60*60*1000 && diffTime < 48*60*60*1000) {
					sendEmail(backupBatch,
							"failed-backup-day");
				}
				// The L suffix forces long arithmetic. 8 × 86,400,000 would still fit in int, but
				// the 30-day product below (2,592,000,000) would not.
				if (diffTime >= 7L*24*60*60*1000 && diffTime < 8L*24*60*60*1000) {
					sendEmail(backupBatch,
							"failed-backup-week");
				}
				if (diffTime >= 30L*24*60*60*1000) {
					sendEmail(backupBatch,
							"failed-backup-month");
				}
			}
		}
	}

	/**
	 * @param action
	 */
	private void sendEmail(BackupBatch backupBatch, String action) {
		User user = backupBatch.getUser();
		EmailProps email = new EmailProps();
		List<EmailRecipent> emailRecipents = new ArrayList<EmailRecipent>();
		email.setAction(action);

		EmailRecipent emailRecipent = new EmailRecipent();
		emailRecipent.setUserName(user.getUserName());
		emailRecipent.setEmail(user.getEmailId());
		
		email.setActionBy(user.getUserName());
		email.setStartDate(getDate(backupBatch.getBatchStartTimestamp()));
		if(PCHelperConstant.getPropertyFileValueEmailsToadminsOnly()){
			if(user.isAdmin()){
				emailRecipents.add(emailRecipent);
			}
		}
		else{
			emailRecipents.add(emailRecipent);
		}
		logger.debug(" @@@@@@@@@@@@@@@@@@@@@@@@@@ inside backup job timer "
				+ backupBatch.getId());
		if (!emailRecipents.isEmpty()) {
			logger.debug(" @@@ Before sending mail ");
			email.setRecipents(emailRecipents);
			cloudMailService.sendMail(email);
		}

	}
	
	/**
	 * Same pattern as in the other timers: day, abbreviated month, year and 24-hour time in the
	 * default zone, with a fresh formatter on each call.
	 */
	private String getDate(long dateVal) {
		Date date = new Date(dateVal);
		SimpleDateFormat df2 = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
		return df2.format(date);
	}

}
