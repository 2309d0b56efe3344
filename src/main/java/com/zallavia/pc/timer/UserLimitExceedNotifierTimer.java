/*
 * Runs as a Quartz job that warns users who are close to their storage allowance. For each cloud
 * it lists all users and reads each user's used and allowed storage from LicenseService. It
 * converts both to MB and flags a user whose usage is within 100 MB of the allowance. A flagged
 * user is emailed through CloudMailService, or only when they are an admin if the admins-only
 * property is set. The public static helpers convert or format sizes, and only getSizeinMb and
 * getGBSizeinMb are called by the job itself.
 */
package com.zallavia.pc.timer;

import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.mail.service.CloudMailService;
import com.zallavia.paracloud.constant.PCHelperConstant;
import com.zallavia.paracloud.element.CloudInformationElement;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.paracloud.element.DeviceListElement;
import com.zallavia.paracloud.element.EmailProps;
import com.zallavia.paracloud.element.EmailRecipent;
import com.zallavia.paracloud.element.UserElement;
import com.zallavia.paracloud.util.DiskSpaceHelper;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.scheduling.quartz.QuartzJobBean;

public class UserLimitExceedNotifierTimer extends QuartzJobBean {

	private Logger logger = LoggerFactory.getLogger(UserLimitExceedNotifierTimer.class);
	private LicenseService licenseService;
	private UserManagementService userManagementService;
	/**
	 * The mail service is set through setCloudMailService; sendEmailTOUser needs it to be set
	 * before a run, or sendMail throws NullPointerException.
	 */
	private CloudMailService cloudMailService;

	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}

	public void setUserManagementService(
			UserManagementService userManagementService) {
		this.userManagementService = userManagementService;
	}

	/** Constructor */
	public UserLimitExceedNotifierTimer() {
		super();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.springframework.scheduling.quartz.QuartzJobBean#executeInternal(org
	 * .quartz.JobExecutionContext)
	 */
	@Override
	protected void executeInternal(JobExecutionContext context)
			throws JobExecutionException {
		List<Cloud> clouds = this.licenseService.getClouds();
		for (Cloud cloud : clouds) {
			List<UserElement> usersElementsList = this.userManagementService
					.getAllUsers(cloud.getCloudId(), cloud.getCloudName());

			for (UserElement userElement : usersElementsList) {
				// Index 0 is treated as used storage and index 1 as the allowance, so the array
				// must hold at least two entries.
				long[] sizeValues = licenseService.getUserStorage(
						cloud.getCloudId(), 10000,
						userElement.getUserName());
				long sizeUsedForUser = sizeValues[0];
				long userSizeAllowed = sizeValues[1];
				// Used size is divided by 1024 while the allowance is multiplied by 1024, so both
				// end up in the same MB scale. For example, used 2097152 gives 2048.00 and
				// allowance 2 gives 2048.00.
				double sizeUsedByUserInMb = getSizeinMb(sizeUsedForUser);
				double userSizeAllowedInMb = getGBSizeinMb(userSizeAllowed);
				// The MB value is truncated to a whole number and divided by 1024 again for the
				// mail. For example, 2048.75 MB becomes 2048 and then 2.0.
				double sizeUsedForUserInGB = getSizeinMb((long) sizeUsedByUserInMb);

				boolean isUserLimitGoingToreach = false;
				// A zero used size or a zero allowance skips the check, so such users never get
				// mail. Otherwise, with allowance 1 (1024 MB), a usage of 925 MB gives 1025 > 1024
				// and is flagged, while 924 MB gives 1024 and is not.
				if ((sizeUsedForUser != 0 && userSizeAllowed != 0)
						&& sizeUsedByUserInMb + 100 > userSizeAllowedInMb) {
					isUserLimitGoingToreach = true;
					logger.error("Total storage used by user:"
							+ sizeUsedByUserInMb
							+ "INSIDE USER SIZE EXCEED ......allowed size:"
							+ userSizeAllowedInMb);
				}
				logger.debug("the user storage size is:"
						+ isUserLimitGoingToreach + "user used size:"
						+ sizeUsedForUser + "user size allowed:"
						+ userSizeAllowed);

				if (isUserLimitGoingToreach) {
					// When the property is true, flagged non-admin users get no mail at all.
					if (PCHelperConstant
							.getPropertyFileValueEmailsToadminsOnly()) {
						if (userElement.isAdmin()) {
							sendEmailTOUser("UserStorageLimit-Reach",
									userElement, sizeUsedForUserInGB,
									userSizeAllowed);
						}
					} else {
						sendEmailTOUser("UserStorageLimit-Reach", userElement,
								sizeUsedForUserInGB, userSizeAllowed);
					}
				}
			}
		}
	}

	/**
	 * Builds a mail with one recipient taken from the user's name and email. The used size in GB
	 * goes into the total-storage field, as text such as "2.0", and the raw allowance goes into
	 * the average-per-user field.
	 */
	private void sendEmailTOUser(String action, UserElement userElement,
			double sizeUsedForUser, long userSizeAllowed) {

		EmailProps email = new EmailProps();
		List<EmailRecipent> emailRecipents = new ArrayList<EmailRecipent>();
		email.setAction(action);

		EmailRecipent emailRecipent = new EmailRecipent();
		emailRecipent.setUserName(userElement.getUserName());
		emailRecipent.setEmail(userElement.getEmailId());

		emailRecipents.add(emailRecipent);

		email.setActionBy(userElement.getUserName());
		email.setTotalStorageUtilized(String.valueOf(sizeUsedForUser));
		email.setAvgStoragePerUser(String.valueOf(userSizeAllowed));

		logger.debug(" @@@@@@@@@@@@@@@@@@@@@@@@@@ inside send user storage limit notification timer ");

		// The list always holds the single recipient added above, so this check passes on each
		// call.
		if (!emailRecipents.isEmpty()) {
			logger.debug(" @@@ Before sending mail ");
			email.setRecipents(emailRecipents);
			cloudMailService.sendMail(email);
		}
	}

	/**
	 * Rounds to two decimals via DecimalFormat, whose default rounding is half-even. For example,
	 * 1536 gives 1.50. The root locale's decimal point is what Double.parseDouble reads.
	 */
	public static double getSizeinMb(long size) {
		double m = size / 1024.0;
		DecimalFormat dec = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
		return Double.parseDouble(dec.format(m));
	}
	
	/**
	 * Multiplies instead of dividing, for example 5 gives 5120.00, parsed back as 5120.0. It uses
	 * the same root-locale rounding as getSizeinMb.
	 */
	public static double getGBSizeinMb(long size) {
		double m = size * 1024.0;
		DecimalFormat dec = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
		return Double.parseDouble(dec.format(m));
	}


	/**
	 * Divides the input once by 1024 for MB, and the unit is chosen by strict comparisons with 1.
	 * For example, 1048576 gives g = 1.0 and so "1024.00 MB", while 1048577 gives "1.00 GB".
	 * DecimalFormat uses the default locale here, so the decimal separator can differ between
	 * machines.
	 */
	public static String formatFileSize(long size) {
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
	 * The unit is chosen from the total and then divided by the user count. For example, 3145728
	 * with 2 users gives g = 3.0 and "1.50 GB". The division is done in double, so zero users
	 * gives infinity instead of an exception, and a null count throws NullPointerException on
	 * unboxing.
	 */
	public static String avgStoragePerUser(long size, Long noOfUsers) {

		double m = size / 1024.0;
		double g = size / 1024.0 / 1024.0;
		double t = size / 1024.0 / 1024.0 / 1024.0;
		DecimalFormat dec = new DecimalFormat("0.00");
		String hrSize;
		if (t > 1) {
			double avgSize = t / noOfUsers;
			hrSize = dec.format(avgSize).concat(" TB");
		} else if (g > 1) {
			double avgSize = g / noOfUsers;
			hrSize = dec.format(avgSize).concat(" GB");
		} else {
			double avgSize = m / noOfUsers;
			hrSize = dec.format(avgSize).concat(" MB");
		}
		return hrSize;
	}

	/**
	 * Copies the counts field by field into a new element. Total file size comes from
	 * DiskSpaceHelper.spaceUsedInKB on the cloud's name.
	 */
	private CloudInformationElement fillCloudInformationDetails(int cloudId,
			String cloudName, Cloud cloud, Map<String, Long> fileTypeCount,
			List<Device> devices, long totalc, long totald, long totaldod,
			long totaldown, long totalu, long totaldev, long totaluse) {
		CloudInformationElement cloudInformationElement = new CloudInformationElement();

		DeviceListElement deviceListElement = setDeviceListElement(devices);
		long fileSizeCount = DiskSpaceHelper.spaceUsedInKB(cloud
				.getCloudName());
		cloudInformationElement.setCloudName(cloud.getCloudName());
		cloudInformationElement.setFileSystemSpaceRemaining(0);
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
	 * Each Device is copied into a new DeviceElement by matching property names. An empty list
	 * gives an element with an empty list.
	 */
	private DeviceListElement setDeviceListElement(List<Device> devices) {
		List<DeviceElement> devElementList = new ArrayList<DeviceElement>();
		DeviceListElement deviceListElement = new DeviceListElement();
		for (Device device : devices) {
			DeviceElement deviceElement = new DeviceElement();
			BeanUtils.copyProperties(device, deviceElement);
			devElementList.add(deviceElement);
		}
		deviceListElement.setDeviceList(devElementList);
		return deviceListElement;
	}

	public void setCloudMailService(CloudMailService cloudMailService) {
		this.cloudMailService = cloudMailService;
	}

}
