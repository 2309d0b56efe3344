/*
 * A Quartz job that emails each device owner a weekly backup report for every cloud the license
 * service returns. For each cloud it groups devices that have a recorded last backup by their
 * owner's user name. A property flag decides whether only admin-owned devices are included. For
 * each owner, sendBackupStatusToUser fills in a missing display name, loads backup history for the
 * window from six days ago to today, and builds one HTML table per device from a seven-day status
 * record. It then sends a single mail. All collaborators arrive through setters and are read as
 * fields, so they must be configured before the job fires.
 */
package com.zallavia.pc.timer;

import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.mail.service.CloudMailService;
import com.zallavia.mt.service.LdapService;
import com.zallavia.paracloud.constant.PCHelperConstant;
import com.zallavia.paracloud.element.BackupHistoryElement;
import com.zallavia.paracloud.element.CloudInformationElement;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.paracloud.element.DeviceListElement;
import com.zallavia.paracloud.element.EmailProps;
import com.zallavia.paracloud.element.EmailRecipent;
import com.zallavia.paracloud.util.DiskSpaceHelper;
import com.zallavia.pc.utils.DaysEnum;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.Person;
import com.zallavia.pcbd.domain.User;
import com.zallavia.psc.service.UserAndDeviceStatisticService;
import com.zallavia.report.service.ReportService;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * Spring's QuartzJobBean invokes executeInternal on each trigger. Every service field starts null,
 * so one left unconfigured fails with a NullPointerException the first time it is used.
 */
public class CloudOverviewTimer extends QuartzJobBean {

	private Logger logger = LoggerFactory.getLogger(CloudOverviewTimer.class);

	/**
	 * These collaborators are assigned only in their setters. ldapService and
	 * userManagementService are used only when a user has no display name.
	 */
	private UserAndDeviceStatisticService userAndDeviceStatisticService;
	private ReportService reportService;
	private LicenseService licenseService;
	private UserManagementService userManagementService;
	private LdapService ldapService;
	private CloudMailService cloudMailService;

	/**
	 * This one pattern formats the window dates and also reformats history end times. Day matching
	 * compares these strings for equality, so all of them must keep using the same pattern.
	 */
	private static final String MM_DD_YYYY = "MM/dd/yyyy";
	private static final String INSIDE_SEND_CLOUD_OVER_VIEW_JOB_TIMER = " @@@@@@@@@@@@@@@@@@@@@@@@@@ inside send cloud over view job timer ";
	private static final String BEFORE_SENDING_MAIL = " @@@ Before sending mail ";
	/**
	 * Default status for a day with no history entry whose end time falls on it.
	 */
	private static final String NO_ATTEMPT = "No Attempt";
	/**
	 * Single-space remark used when none is given, matching the " " remarks set by
	 * setDaysElementForSendmail.
	 */
	private static final String NILL = " ";

	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}

	public void setReportService(ReportService reportService) {
		this.reportService = reportService;
	}

	public void setUserAndDeviceStatisticService(UserAndDeviceStatisticService userAndDeviceStatisticService) {
		this.userAndDeviceStatisticService = userAndDeviceStatisticService;
	}

	public void setLdapService(LdapService ldapService) {
		this.ldapService = ldapService;
	}

	public void setUserManagementService(UserManagementService userManagementService) {
		this.userManagementService = userManagementService;
	}

	@Override
	protected void executeInternal(JobExecutionContext arg0) throws JobExecutionException {
		// Clouds are processed one after another. Devices and policies are loaded once per cloud
		// and shared by all of that cloud's mails.
		List<Cloud> clouds = licenseService.getClouds();
		for (Cloud cloud : clouds) {
			List<Device> devices = userAndDeviceStatisticService.getAllDevices(cloud.getCloudId(),
					cloud.getCloudName());
			List<BackupPolicy> backupPolicies = userAndDeviceStatisticService.getAllPolicies(cloud.getCloudId(),
					cloud.getCloudName());
			// Keys are user names. HashMap iteration order is unspecified, so the order in which
			// users are mailed is not defined.
			Map<String, List<Device>> deviceListMap = new HashMap<String, List<Device>>();

			for (Device device : devices) {
				// Devices lacking an overview, a last status or a last start time are skipped.
				// This also keeps setDynamicDeviceTemplate from dereferencing a null overview when
				// it reads the last successful backup.
				if (device != null && device.getDeviceBackupOverView() != null
						&& device.getDeviceBackupOverView().getLastBkpStatus() != null
						&& device.getDeviceBackupOverView().getLastBkpStartTime() != null) {
					// When the flag is true, only devices whose user is an admin are mailed.
					// Otherwise any device with a user is included.
					if ((PCHelperConstant.getPropertyFileValueEmailsToadminsOnly())) {
						if (device.getUser() != null && device.getUser().isAdmin()) {
							String userName = device.getUser().getUserName();
							// Null or empty user names are skipped, so every map key is non-empty
							// and every list holds at least one device.
							if (StringUtils.isNotEmpty(userName)) {
								// The stored list is changed in place. The remove and put that
								// follow store the same list object again, leaving the map as the
								// add alone would.
								if (deviceListMap.containsKey(userName)) {
									List<Device> devicesForUser = deviceListMap.get(userName);
									devicesForUser.add(device);
									deviceListMap.remove(userName);
									deviceListMap.put(userName, devicesForUser);
								} else {
									List<Device> deviceList = new ArrayList<Device>();
									deviceList.add(device);
									deviceListMap.put(userName, deviceList);
								}
							}
						}
					} else if (device.getUser() != null) {
						String userName = device.getUser().getUserName();
						if (StringUtils.isNotEmpty(userName)) {
							if (deviceListMap.containsKey(userName)) {
								List<Device> devicesForUser = deviceListMap.get(userName);
								devicesForUser.add(device);
								deviceListMap.remove(userName);
								deviceListMap.put(userName, devicesForUser);
							} else {
								List<Device> deviceList = new ArrayList<Device>();
								deviceList.add(device);
								deviceListMap.put(userName, deviceList);
							}
						}
					}
				}
			}
			for (String user : deviceListMap.keySet()) {
				// Each list is non-empty, which sendBackupStatusToUser relies on when it reads
				// element 0.
				List<Device> devicesForUser = deviceListMap.get(user);

				sendBackupStatusToUser(cloud, devicesForUser, "backup-status", backupPolicies);
			}
		}
	}

	/**
	 * To get today's date.
	 *
	 * @return String
	 */
	private String getEndDate() {
		// Today's date in the default time zone, formatted MM/dd/yyyy. It is the inclusive end of
		// the history query window.
		Calendar cal = new GregorianCalendar();
		Date date = cal.getTime();
		DateFormat formatter = new SimpleDateFormat(MM_DD_YYYY);
		String todayDate = formatter.format(date);
		return todayDate;
	}

	/**
	 * To get the date six days before today.
	 *
	 * @return String
	 */
	private String getStartDate() {
		Calendar cal = new GregorianCalendar();
		// An offset of -6 makes the window from start to today seven calendar days inclusive. That
		// matches the seven iterations, i = 0 to 6, in sendBackupStatusToUser.
		int days = -6;
		cal.add(Calendar.DATE, days);
		Date fiveDaysAgo = cal.getTime();
		DateFormat formatter = new SimpleDateFormat(MM_DD_YYYY);
		return formatter.format(fiveDaysAgo);

	}

	/**
	 * Gets the date for appropriate day.
	 *
	 * @param i
	 *            the i
	 * @return the date for appropriate day
	 */
	private String getDateForApproprioteDay(int i) {
		Calendar cal = new GregorianCalendar();
		// An i of 0 to 6 gives offsets -6 to 0. So i = 0 equals getStartDate and i = 6 equals
		// getEndDate, and the seven values run from oldest to newest.
		int days = -6 + i;
		cal.add(Calendar.DATE, days);
		Date fiveDaysAgo = cal.getTime();
		DateFormat formatter = new SimpleDateFormat(MM_DD_YYYY);
		return formatter.format(fiveDaysAgo);
	}

	/**
	 * Gets the day.
	 *
	 * @param startDate
	 *            the start date
	 * @return the day
	 */
	private String getDay(String startDate) {
		// "" is the failure result, and it never equals a dateToCheck.
		String date = "";
		try {
			SimpleDateFormat df2 = new SimpleDateFormat(MM_DD_YYYY);
			// Date(String) accepts several textual forms. Reformatting to MM/dd/yyyy lets the end
			// time be compared as a string with dateToCheck. A null or unparseable end time throws
			// IllegalArgumentException; in that case "" is returned, which matches no day.
			Date dateD = new Date(startDate);
			date = df2.format(dateD);

		} catch (IllegalArgumentException e) {
			logger.debug("IllegalArgumentException  " + e);
			logger.error("IllegalArgumentException  " + e.getMessage());
		}
		return date;
	}

	/**
	 * Gets the day of the week.
	 *
	 * @param dat
	 *            the dat
	 * @return the day of the week
	 */
	private int getDayOfTheWeek(String dat) {
		// Returns a Calendar.DAY_OF_WEEK value, 1 for Sunday through 7 for Saturday, which is the
		// numbering both switches use. Callers pass either a dateToCheck or a getDay result
		// already equal to one, so the string always has this pattern.
		SimpleDateFormat format = new SimpleDateFormat(MM_DD_YYYY);
		Date date = null;
		try {
			date = format.parse(dat);
		} catch (ParseException e) {
			logger.debug("ParseException  " + e);
			logger.error("ParseException  " + e.getMessage());
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar.get(Calendar.DAY_OF_WEEK);
	}

	/**
	 * Send backup status to user.
	 *
	 * @param cloud
	 *            the cloud
	 * @param devices
	 *            the devices
	 * @param action
	 *            the action
	 */
	private void sendBackupStatusToUser(Cloud cloud, List<Device> devices, String action,
			List<BackupPolicy> backupPolicies) {
		// Builds one mail per user, with one table per device appended to a shared body.
		EmailProps email = new EmailProps();
		List<EmailRecipent> emailRecipents = new ArrayList<EmailRecipent>();

		email.setAction(action);
		EmailRecipent emailRecipent = new EmailRecipent();

		// The recipient comes from the first device. All devices in the list were grouped under
		// this user name.
		User user = devices.get(0).getUser();
		emailRecipent.setUserName(user.getUserName());
		emailRecipent.setEmail(user.getEmailId());
		emailRecipents.add(emailRecipent);

		// A missing display name is looked up in LDAP. If a person is found, the name is stored on
		// the user and saved through userManagementService. If not, the user name is used in
		// memory only and not saved.
		if (StringUtils.isEmpty(user.getDisplayName())) {
			logger.debug("@@@@@@@@@@@@@@@@@@@@@ " + ldapService);
			Person person = ldapService.getPerson(user.getUserName());
			if (person != null) {
				user.setDisplayName(person.getDisplayName());
				userManagementService.updateUserInfo(cloud.getCloudId(), cloud.getCloudName(), user);
				user.setDisplayName(person.getDisplayName());
			} else
				user.setDisplayName(user.getUserName());
		}

		// The greeting uses the first space-separated token, so "First Last" gives "First". A name
		// with no space is used whole.
		email.setActionBy(user.getDisplayName().split(" ")[0]);

		StringBuilder bodyData = new StringBuilder();
		for (Device device : devices) {
			EmailProps tempEmail = new EmailProps();
			// History is fetched per device for the seven-day window. The start and end dates are
			// recomputed on each call.
			List<BackupHistoryElement> backupHistoryElements = reportService.getBackupHistoryElement(cloud.getCloudId(),
					cloud.getCloudName(), device.getUser().getUserName(), device.getDeviceName(), getStartDate(),
					getEndDate());
			// A fresh EmailProps per device starts every day at "No Attempt", so statuses never
			// carry over from one device to the next.
			setDaysElementForSendmail(tempEmail);
			// Each pass handles one calendar day, oldest first.
			for (int i = 0; i < 7; i++) {

				String dateToCheck = getDateForApproprioteDay(i);
				logger.debug("Date To Check>>>>>>:" + dateToCheck);
				// The date is set even when no history matches, so every row shows its date.
				setDate(tempEmail, getDayOfTheWeek(dateToCheck), dateToCheck);
				// The first entry whose end time falls on the day decides that day's status, and
				// the break ignores later entries. With several runs on one day, the result
				// follows the order the report service returns.
				for (BackupHistoryElement backupHistoryElement : backupHistoryElements) {
					if (backupHistoryElement != null) {
						logger.debug("Date in Element>>>>>>:" + getDay(backupHistoryElement.getEndTime()));
						if (dateToCheck.equals(getDay(backupHistoryElement.getEndTime()))) {
							// This equals getDayOfTheWeek(dateToCheck), because the two strings
							// were just found equal.
							int dayVal = getDayOfTheWeek(getDay(backupHistoryElement.getEndTime()));
							// Only the exact action "Successfully Completed" counts as Completed,
							// with a blank remark. Any other action is marked Incomplete, with the
							// action text shown as the reason.
							if ("Successfully Completed".equals(backupHistoryElement.getAction())) {
								setBackupStatusForDay(tempEmail, dayVal, "Completed", null, dateToCheck);
							} else {
								setBackupStatusForDay(tempEmail, dayVal, "Incomplete",
										backupHistoryElement.getAction(), dateToCheck);
							}
							logger.debug("action:" + backupHistoryElement.getAction());
							break;
						}
					}
				}
			}

			bodyData.append(setDynamicDeviceTemplate(device, tempEmail));
		}

		email.setBodyData(bodyData.toString());
		logger.debug(INSIDE_SEND_CLOUD_OVER_VIEW_JOB_TIMER);
		// emailRecipents holds the one recipient added above, so this branch runs on every call.
		if (!emailRecipents.isEmpty()) {
			logger.debug(BEFORE_SENDING_MAIL);
			email.setRecipents(emailRecipents);
			cloudMailService.sendMail(email);
		}
	}

	/**
	 * Sets the backup status for day.
	 *
	 * @param email
	 *            the email
	 * @param dayValue
	 *            the day value
	 * @param status
	 *            the status
	 * @param remark
	 *            the remark
	 */
	private void setBackupStatusForDay(EmailProps email, int dayValue, String status, String remark, String date) {
		// A null or empty remark becomes the single-space NILL.
		String tempRemark = NILL;
		if (!StringUtils.isEmpty(remark)) {
			tempRemark = remark;
		}

		// The cases follow Calendar.DAY_OF_WEEK, 1 for Sunday through 7 for Saturday. Any other
		// value only logs, and the record is left unchanged.
		switch (dayValue) {
		case 1:
			email.setSundayStatus(status);
			email.setSundayRemark(tempRemark);
			email.setSundayDate(date);
			break;
		case 2:
			email.setMondayStatus(status);
			email.setMondayRemark(tempRemark);
			email.setMondayDate(date);
			break;
		case 3:
			email.setTuesdayStatus(status);
			email.setTuesdayRemark(tempRemark);
			email.setTuesdayDate(date);
			break;
		case 4:
			email.setWednesdayStatus(status);
			email.setWednesdayRemark(tempRemark);
			email.setWednesdayDate(date);
			break;
		case 5:
			email.setThursdayStatus(status);
			email.setThursdayRemark(tempRemark);
			email.setThursdayDate(date);
			break;
		case 6:
			email.setFridayStatus(status);
			email.setFridayRemark(tempRemark);
			email.setFridayDate(date);
			break;
		case 7:
			email.setSaturdayStatus(status);
			email.setSaturdayRemark(tempRemark);
			email.setSaturdayDate(date);
			break;
		default:
			logger.debug("Invalid Day value");
			break;
		}
	}

	/**
	 * Sets the day names with a default "No Attempt" status and empty remark.
	 *
	 * @param email
	 *            the email
	 */
	private void setDaysElementForSendmail(EmailProps email) {
		// Sets the day labels and the default statuses and remarks. Dates are not set here;
		// setDate supplies them for each of the seven days.
		email.setMonday(DaysEnum.MONDAY.toString());
		email.setMondayStatus(NO_ATTEMPT);
		email.setMondayRemark(" ");
		email.setTuesday(DaysEnum.TUESDAY.toString());
		email.setTuesdayStatus(NO_ATTEMPT);
		email.setTuesdayRemark(" ");
		email.setWednesday(DaysEnum.WEDNESDAY.toString());
		email.setWednesdayStatus(NO_ATTEMPT);
		email.setWednesdayRemark(" ");
		email.setThursday(DaysEnum.THURSDAY.toString());
		email.setThursdayStatus(NO_ATTEMPT);
		email.setThursdayRemark(" ");
		email.setFriday(DaysEnum.FRIDAY.toString());
		email.setFridayStatus(NO_ATTEMPT);
		email.setFridayRemark(" ");
		email.setSaturday(DaysEnum.SATURDAY.toString());
		email.setSaturdayStatus(NO_ATTEMPT);
		email.setSaturdayRemark(" ");
		email.setSunday(DaysEnum.SUNDAY.toString());
		email.setSundayStatus(NO_ATTEMPT);
		email.setSundayRemark(" ");
	}

	/**
	 * For file Size.
	 *
	 * @param size
	 *            the size
	 * @return String
	 */
	public static String formatFileSize(long size) {

		// The input is treated as kilobytes: one division gives MB, two give GB, three give TB.
		// For example, 2097152 gives m=2048 and g=2, so "2.00 GB". The tests are strict, so
		// exactly 1048576 gives g=1.0 and prints "1024.00 MB".
		double m = size / 1024.0;
		double g = size / 1024.0 / 1024.0;
		double t = size / 1024.0 / 1024.0 / 1024.0;

		DecimalFormat dec = new DecimalFormat("0.00");
		String hrSize;
		if (t > 1) {
			hrSize = dec.format(t).concat(" TB");
		} else if (g > 1) {
			hrSize = dec.format(g).concat(" GB");
		} else {
			hrSize = dec.format(m).concat(" MB");
		}
		return hrSize;
	}

	/**
	 * For per user.
	 *
	 * @param size
	 *            the size
	 * @param noOfUsers
	 *            the no of users
	 * @return String
	 */
	public static String avgStoragePerUser(long size, Long noOfUsers) {
		// The unit is chosen from the total, and the total is then divided, so the average can
		// fall below 1 in that unit. For example, 3145728 KB with 4 users gives g=3 and "0.75 GB".
		// noOfUsers is unboxed, so a null count throws a NullPointerException.
		double m = size / 1024.0;
		double g = size / 1024.0 / 1024.0;
		double t = size / 1024.0 / 1024.0 / 1024.0;
		DecimalFormat dec = new DecimalFormat("0.00");
		String hrSize;
		double avgSize;
		if (t > 1) {
			avgSize = t / noOfUsers;
			hrSize = dec.format(avgSize).concat(" TB");
		} else if (g > 1) {
			avgSize = g / noOfUsers;
			hrSize = dec.format(avgSize).concat(" GB");
		} else {
			avgSize = m / noOfUsers;
			hrSize = dec.format(avgSize).concat(" MB");
		}
		return hrSize;
	}

	/**
	 * For cloud information details.
	 *
	 * @param cloudId
	 *            the cloud id
	 * @param cloudName
	 *            the cloud name
	 * @param cloud
	 *            the cloud
	 * @param fileTypeCount
	 *            the file type count
	 * @param devices
	 *            the devices
	 * @param totalc
	 *            the totalc
	 * @param totald
	 *            the totald
	 * @param totaldod
	 *            the totaldod
	 * @param totaldown
	 *            the totaldown
	 * @param totalu
	 *            the totalu
	 * @param totaldev
	 *            the totaldev
	 * @param totaluse
	 *            the totaluse
	 * @return CloudInformationElement
	 */
	private CloudInformationElement fillCloudInformationDetails(int cloudId, String cloudName, Cloud cloud,
			Map<String, Long> fileTypeCount, List<Device> devices, long totalc, long totald, long totaldod, long totaldown,
			long totalu, long totaldev, long totaluse) {
		// Remaining file-system space is fixed at 0. The total file size comes from
		// DiskSpaceHelper, looked up by the cloud's name, and the counters are copied through
		// unchanged.
		CloudInformationElement cloudInformationElement = new CloudInformationElement();
		DeviceListElement deviceListElement = setDeviceListElement(devices);
		long fileSizeCount = DiskSpaceHelper.spaceUsedInKB(cloud.getCloudName());

		cloudInformationElement.setCloudName(cloud.getCloudName());
		cloudInformationElement.setFileSystemSpaceRemaining(0L);
		cloudInformationElement.setTotalFilesSize(fileSizeCount);
		cloudInformationElement.setActiveDeviceCount(totaldev);
		cloudInformationElement.setUserCount(totaluse);
		cloudInformationElement.setLatestCrawlRequestcount(totalc);
		cloudInformationElement.setLatestDeleteOperationCount(totald);
		cloudInformationElement.setLatestDODRequestCount(totaldod);
		cloudInformationElement.setLatestDownloadRequestCount(totaldown);
		cloudInformationElement.setLatestUploadRequestCount(totalu);
		cloudInformationElement.setDeviceListElement(deviceListElement);
		return cloudInformationElement;
	}

	/**
	 * For device list elements.
	 *
	 * @param devices
	 *            the devices
	 * @return DeviceListElement
	 */
	private DeviceListElement setDeviceListElement(List<Device> devices) {
		List<DeviceElement> devElementList = new ArrayList<DeviceElement>();
		DeviceListElement deviceListElement = new DeviceListElement();
		for (Device device : devices) {
			DeviceElement deviceElement = new DeviceElement();
			// Copies each readable Device property to a DeviceElement property with the same name
			// and a compatible writable type. Properties with no match are left at their defaults.
			BeanUtils.copyProperties(device, deviceElement);
			devElementList.add(deviceElement);
		}
		deviceListElement.setDeviceList(devElementList);
		return deviceListElement;
	}

	/**
	 * For cloud mail service.
	 *
	 * @param cloudMailService
	 *            the cloud mail service
	 */
	public void setCloudMailService(CloudMailService cloudMailService) {
		this.cloudMailService = cloudMailService;
	}

	/**
	 * For dynamic device template.
	 *
	 * @param device
	 *            the device
	 * @param email
	 *            the email
	 * @return String
	 */
	private String setDynamicDeviceTemplate(Device device, EmailProps email) {
		// The rows are always ordered Saturday first, then Sunday through Friday, whichever dates
		// the window covers. Only the Saturday row carries width percentages. A null value, such
		// as a missing last successful backup, is appended as the text "null".
		StringBuilder bodyData = new StringBuilder(
				"<table class=\"table\" style=\"width:100%\">");
		bodyData.append("<thead>").append("<tr align=\"center\" style=\"border: 1px solid black;\">")
				.append("<th style=\"border: 1px solid black;text-align: center\">").append("Device Name").append("</th>")
				.append("<th colspan=\"3\" style=\"border: 1px solid black;text-align: center\">")
				.append(device.getDeviceName()).append("</th>").append("</tr>").append("</thead>").append("<tbody>")
				.append("<tr align=\"center\" style=\"border: 1px solid black;\">")
				.append("<th style=\"border: 1px solid black;text-align: center\">").append("Last Successful")
				.append("<br>").append("Backup").append("</th>")
				.append("<th colspan=\"3\" style=\"border: 1px solid black;text-align: center\">")
				.append(device.getDeviceBackupOverView().getLastSuccessfulBkp()).append("</th>").append("</tr>")
				.append("<tr align=\"center\" style=\"border: 1px solid black;\">")
				.append("<th colspan=\"4\" style=\"border: 1px solid black;text-align: center\">")
				.append("Day Wise Status").append("</th>").append("</tr>")

				.append("<th style=\"border: 1px solid black;text-align: center\">").append("Day").append("</th>")
				.append("<th style=\"border: 1px solid black;text-align: center\">").append("Date").append("</th>")
				.append("<th style=\"border: 1px solid black;text-align: center\">").append("Backup Status")
				.append("</th>")
				.append("<th style=\"border: 1px solid black;text-align: center\">").append("Reason for failure")
				.append("</th>").append("<tr align=\"center\" style=\"border: 1px solid black;\">")
				.append("<td style=\"border: 1px solid black;width:").append("20%;\">").append("Saturday")
				.append("</td>").append("<td style=\"border: 1px solid black;width:").append(";\">")
				.append(email.getSaturdayDate()).append("</td>")
				.append("<td style=\"border: 1px solid black;width:").append("30%;\">")
				.append(email.getSaturdayStatus()).append("</td>").append("<td style=\"border: 1px solid black;width:")
				.append("40%;\">").append(email.getSaturdayRemark()).append("</td>").append("</tr>")
				.append("<tr align=\"center\" style=\"border: 1px solid black;\">")
				.append("<td style=\"border: 1px solid black;\">").append("Sunday").append("</td>")
				.append("<td style=\"border: 1px solid black;\">").append(email.getSundayDate()).append("</td>")
				.append("<td style=\"border: 1px solid black;\">").append(email.getSundayStatus()).append("</td>")
				.append("<td style=\"border: 1px solid black;\">").append(email.getSundayRemark()).append("</td>")
				.append("</tr>")

				.append("<tr align=\"center\" style=\"border: 1px solid black;\">")
				.append("<td style=\"border: 1px solid black;\">").append("Monday").append("</td>")
				.append("<td style=\"border: 1px solid black;\">").append(email.getMondayDate()).append("</td>")
				.append("<td style=\"border: 1px solid black;\">").append(email.getMondayStatus()).append("</td>")
				.append("<td style=\"border: 1px solid black;\">").append(email.getMondayRemark()).append("</td>")
				.append("</tr>")

				.append("<tr align=\"center\" style=\"border: 1px solid black;\">")
				.append("<td style=\"border: 1px solid black;\">").append("Tuesday").append("</td>")
				.append("<td style=\"border: 1px solid black;\">").append(email.getTuesdayDate()).append("</td>")
				.append("<td style=\"border: 1px solid black;\">").append(email.getTuesdayStatus()).append("</td>")
				.append("<td style=\"border: 1px solid black;\">").append(email.getTuesdayRemark()).append("</td>")
				.append("</tr>")

				.append("<tr align=\"center\" style=\"border: 1px solid black;\">")
				.append("<td style=\"border: 1px solid black;\">").append("Wednesday").append("</td>")
				.append("<td style=\"border: 1px solid black;\">").append(email.getWednesdayDate()).append("</td>")
				.append("<td style=\"border: 1px solid black;\">").append(email.getWednesdayStatus()).append("</td>")
				.append("<td style=\"border: 1px solid black;\">").append(email.getWednesdayRemark()).append("</td>")
				.append("</tr>")

				.append("<tr align=\"center\" style=\"border: 1px solid black;\">")
				.append("<td style=\"border: 1px solid black;\">").append("Thursday").append("</td>")
				.append("<td style=\"border: 1px solid black;\">").append(email.getThursdayDate()).append("</td>")
				.append("<td style=\"border: 1px solid black;\">").append(email.getThursdayStatus()).append("</td>")
				.append("<td style=\"border: 1px solid black;\">").append(email.getThursdayRemark()).append("</td>")
				.append("</tr>")

				.append("<tr align=\"center\" style=\"border: 1px solid black;\">")
				.append("<td style=\"border: 1px solid black;\">").append("Friday").append("</td>")
				.append("<td style=\"border: 1px solid black;\">").append(email.getFridayDate()).append("</td>")
				.append("<td style=\"border: 1px solid black;\">").append(email.getFridayStatus()).append("</td>")
				.append("<td style=\"border: 1px solid black;\">").append(email.getFridayRemark()).append("</td>")
				.append("</tr>")

				.append("</tbody>").append("</table>").append("<br>");
		return bodyData.toString();
	}

	/**
	 * Uses the same 1 to 7 day numbering as setBackupStatusForDay but sets only the date, so each
	 * row shows its date even when the status stays "No Attempt".
	 */
	private void setDate(EmailProps email, int dayValue, String date) {
		switch (dayValue) {
		case 1:
			email.setSundayDate(date);
			break;
		case 2:
			email.setMondayDate(date);
			break;
		case 3:
			email.setTuesdayDate(date);
			break;
		case 4:
			email.setWednesdayDate(date);
			break;
		case 5:
			email.setThursdayDate(date);
			break;
		case 6:
			email.setFridayDate(date);
			break;
		case 7:
			email.setSaturdayDate(date);
			break;
		default:
			logger.debug("Invalid Day value");
			break;
		}
	}

}
