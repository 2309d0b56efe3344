/*
 * Quartz job that emails cloud admins about devices of legal hold users whose most recent backup
 * started at least 24 hours ago. For each cloud it loads the admins once, then walks each legal
 * hold user's devices and fetches only the last backup batch. A stale batch goes to sendEmail with
 * the no-backup-activity action, and sendEmail builds one message per admin. Implementing
 * StatefulJob keeps Quartz from running this job concurrently with itself. All five services
 * arrive through setters and must be set before the job runs.
 */
package com.zallavia.pc.timer;

import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.mail.service.CloudMailService;
import com.zallavia.paracloud.element.EmailProps;
import com.zallavia.paracloud.element.EmailRecipent;
import com.zallavia.paracloud.element.UserElement;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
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

public class BackupActivityNotifierTimer extends QuartzJobBean implements StatefulJob {

	private Logger logger = LoggerFactory.getLogger(BackupActivityNotifierTimer.class);

	private BackupBatchService backupBatchService;
	private LicenseService licenseService;
	private CloudMailService cloudMailService;
	private UserManagementService userManagementService;
	private DeviceManagementService deviceManagementService;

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
			// Admins are fetched once per cloud and reused for every device, so each stale device
			// produces one mail per admin of that cloud, and none when the cloud has no admins.
			List<User> adminUsers = userManagementService.getAllAdmins(cloud.getCloudId(), cloud.getCloudName());

			// for every device of the legal hold users, mail the admins if
			// the last backup started 24hrs or more ago
			List<UserElement> legalHoldUserElements = userManagementService.getAllLegalHoldUsers(cloud.getCloudId(), cloud.getCloudName());
			for (UserElement userElement : legalHoldUserElements) {
				logger.debug("legal hold user>>>>>>>>>" +userElement.getUserName() + "cloud name>>>>>>" +cloud.getCloudName() + "legalHoldUserElements size" +
						legalHoldUserElements.size() + "deviceManagementService" +deviceManagementService);
				List<Device> devices = deviceManagementService.getAllDevicesForUser(cloud.getCloudId(), cloud.getCloudName(), userElement.getUserName());
				for(Device device : devices) {
					// Devices without a name are skipped, since the name is passed to the
					// last-backup lookup.
					if(device != null && device.getDeviceName() != null) {
						BackupBatch lastBackupStatus = backupBatchService.getLastBackupOnly(cloud.getCloudId(), cloud.getCloudName(), userElement.getUserName(), device.getDeviceName());
						// When no last backup is returned, the device produces no mail.
						if(lastBackupStatus == null) {
							continue;
						}
						Long diffTime = System.currentTimeMillis() - lastBackupStatus.getBatchStartTimestamp();
						// 24*60*60*1000 = 86,400,000 ms, which fits in int. A backup that started
						// 25 hours ago gives 90,000,000 and triggers a mail; one that started 23
						// hours ago (82,800,000) does not. The device is reported again on every
						// run for as long as its last backup stays that old.
						if (diffTime >= 24*60*60*1000) {
							sendEmail(lastBackupStatus, "no-backup-activity", adminUsers);
						}
					}
				}
			}
		}
	}

	/**
	 * @param backupBatch the last backup of the device
	 * @param action
	 * @param adminUsers the admins to mail
	 */
	private void sendEmail(BackupBatch backupBatch, String action, List<User> adminUsers) {
		for(User user : adminUsers) {
			EmailProps email = new EmailProps();
			List<EmailRecipent> emailRecipents = new ArrayList<EmailRecipent>();
			email.setAction(action);
			email.setActionBy(user.getUserName());
			email.setDeviceName(backupBatch.getDevice().getDeviceName());
			email.setActionOn(backupBatch.getUser().getUserName());


			EmailRecipent emailRecipent = new EmailRecipent();
			emailRecipent.setUserName(user.getUserName());
			emailRecipent.setEmail(user.getEmailId());
			
			email.setStartDate(getDate(backupBatch.getBatchStartTimestamp()));
		
			emailRecipents.add(emailRecipent);
				
			logger.debug(" @@@@@@@@@@@@@@@@@@@@@@@@@@ inside send no backup activity job timer "
					+ backupBatch.getId());
			if (!emailRecipents.isEmpty()) {
				logger.debug(" @@@ Before sending mail ");
				email.setRecipents(emailRecipents);
				cloudMailService.sendMail(email);
			}
		}
	}
	/**
	 * Formats epoch milliseconds as day, abbreviated month name, four-digit year and 24-hour time,
	 * using the JVM's default time zone and locale. A new SimpleDateFormat is made on each call
	 * because that class is not thread-safe to share.
	 */
	private String getDate(long dateVal) {
		Date date = new Date(dateVal);
		SimpleDateFormat df2 = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
		return df2.format(date);
	}

	public void setUserManagementService(
			UserManagementService userManagementService) {
		this.userManagementService = userManagementService;
	}

	public void setDeviceManagementService(
			DeviceManagementService deviceManagementService) {
		this.deviceManagementService = deviceManagementService;
	}

}
