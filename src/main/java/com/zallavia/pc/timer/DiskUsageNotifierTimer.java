/*
 * Quartz job that emails a cloud's users when used disk space reaches one of two bands of the
 * licensed size. For each cloud it validates the license to read the allowed size, measures the
 * space used in MB and turns both into a whole percentage that picks the band. sendEmail builds
 * the recipients for that band, sends one mail, then writes a cache marker keyed by band key plus
 * cloud name. isEmailAlreadySent reads that same key, so each band mails a cloud at most once
 * while the marker lasts.
 */
package com.zallavia.pc.timer;

import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.mail.service.CloudMailService;
import com.zallavia.paracloud.constant.PCHelperConstant;
import com.zallavia.paracloud.element.EmailProps;
import com.zallavia.paracloud.element.EmailRecipent;
import com.zallavia.paracloud.element.UserElement;
import com.zallavia.paracloud.util.CacheHelper;
import com.zallavia.paracloud.util.DiskSpaceHelper;
import com.zallavia.pcbd.domain.Cloud;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.quartz.QuartzJobBean;
import org.springframework.util.CollectionUtils;

public class DiskUsageNotifierTimer extends QuartzJobBean {
	private Logger logger = LoggerFactory.getLogger(DiskUsageNotifierTimer.class);
	private LicenseService licenseService;
	private UserManagementService managementService;
	private CloudMailService cloudMailService;
	/**
	 * These band keys are also the prefix of the cache key, for example
	 * DISK_SPACE_NOTIFIER_MAIL_90 followed by the cloud name.
	 */
	private static String diskSpaceNotifierEmail90 = "DISK_SPACE_NOTIFIER_MAIL_90";
	private static String diskSpaceNotifierEmail99 = "DISK_SPACE_NOTIFIER_MAIL_99";
	private static final String IO_EXCEPTION = "IOException : ";
	
	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}
	
	public void setManagementService(UserManagementService managementService) {
		this.managementService = managementService;
	}

	public void setCloudMailService(CloudMailService cloudMailService) {
		this.cloudMailService = cloudMailService;
	}

	

	@Override
	protected void executeInternal(JobExecutionContext arg0)
			throws JobExecutionException {
		List<Cloud> clouds = licenseService.getClouds();
		
		for(Cloud cloud : clouds){
			CloudLicenseTo cloudLicenseTo = licenseService.validateLicense(cloud.getCloudName());
			long used = DiskSpaceHelper.spaceUsedInMB(cloud.getCloudName());
			long total = cloudLicenseTo.getCloud().getCloudSizeAllowed();
			// Integer division truncates: 920 MB used of 1000 allowed gives 92 and the 90 band.
			// 945 of 1000 gives 94 and no mail, and 999 gives 99 and the 99 band.
			long usagePercent = (used*100)/total;
			 
			
			// Percentages 88 to 92 pick the first band and 95 to 100 the second. Anything else,
			// including 93, 94 or above 100, sends nothing.
			if(usagePercent <= 92 && usagePercent >= 88){
				logger.debug("SENDING EMAIL..90 used: " + used+ " total: "+ total);
				sendEmail(cloud.getCloudId(),cloud.getCloudName(),diskSpaceNotifierEmail90);
//				send for 90
			}else if(usagePercent <= 100 && usagePercent >= 95){
				logger.debug(" SENDING EMAIL..99 used: " + used+ " total: "+ total);
				// send for 99
				sendEmail(cloud.getCloudId(),cloud.getCloudName(),diskSpaceNotifierEmail99);
			}
		}

		
	}
	
	
	/**
	 * Sends the mail of the band whose key is given, unless it was already sent for the cloud.
	 */
	private void sendEmail(int cloudId, String cloudName, String key) {
		//check whether email already sent for this account if yes, skip
		if(key.equals(diskSpaceNotifierEmail90) && !isEmailAlreadySent(cloudName,diskSpaceNotifierEmail90)){
			// Reached only when the 90 band marker is absent. An already-marked 90 key matches
			// neither branch and sends nothing.
			EmailProps props = new EmailProps();
			props.setAction("disk-space-90-notifier");
			List<UserElement> elements=managementService.getAllUsers(cloudId,
					cloudName);
			if(!CollectionUtils.isEmpty(elements)){
				List<EmailRecipent> emailRecipents = new ArrayList<EmailRecipent>();

				for (UserElement element : elements) {
					EmailRecipent emailRecipent = new EmailRecipent();
					emailRecipent.setUserName(element.getUserName());
					emailRecipent.setEmail(element.getEmailId());
					// When the admins-only property is set, only admin users are kept; otherwise
					// every user returned becomes a recipient.
					if (PCHelperConstant
							.getPropertyFileValueEmailsToadminsOnly()) {
						if (element.isAdmin()) {
							emailRecipents.add(emailRecipent);
						}
					} else {
						emailRecipents.add(emailRecipent);
					}

				}

				// With no recipients nothing is sent and no marker is written, so a later run
				// tries again.
				if (!emailRecipents.isEmpty()) {
					props.setRecipents(emailRecipents);
					cloudMailService.sendMail(props);
					setEmailAlreadySent(diskSpaceNotifierEmail90+cloudName);
				}
			}
			
		}else if(key.equals(diskSpaceNotifierEmail99)){
			// Same steps as the 90 band, with its own action name and marker key.
			if(!isEmailAlreadySent(cloudName,diskSpaceNotifierEmail99)){
				EmailProps props = new EmailProps();
				props.setAction("disk-space-99-notifier");
				List<UserElement> elements=managementService.getAllUsers(cloudId,
						cloudName);
				if(!CollectionUtils.isEmpty(elements)){
					List<EmailRecipent> emailRecipents = new ArrayList<EmailRecipent>();

					for (UserElement element : elements) {
						EmailRecipent emailRecipent = new EmailRecipent();
						emailRecipent.setUserName(element.getUserName());
						emailRecipent.setEmail(element.getEmailId());
						if (PCHelperConstant
								.getPropertyFileValueEmailsToadminsOnly()) {
							if (element.isAdmin()) {
								emailRecipents.add(emailRecipent);
							}
						} else {
							emailRecipents.add(emailRecipent);
						}

					}

					if (!emailRecipents.isEmpty()) {
						props.setRecipents(emailRecipents);
						cloudMailService.sendMail(props);
						setEmailAlreadySent(diskSpaceNotifierEmail99+cloudName);
					}
				}
			}

		}
	}
	/**
	 * Builds the key as band key plus cloud name. An IOException from the cache counts as already
	 * sent, so a cache failure holds mail back rather than repeating it.
	 */
	private boolean isEmailAlreadySent(String cloudName,String key) {
		
		try {
			CacheHelper cacheHelper = new CacheHelper();
			
			String cachedValue=cacheHelper.getValueFromCache(key+cloudName);
			if(cachedValue!=null){
				return true;
			}
		} catch (IOException e) {
			logger.error(IO_EXCEPTION + e.getMessage());
			logger.debug(IO_EXCEPTION + e);
			return true;
		}
		
		return false;
	}
	private boolean setEmailAlreadySent(String key) {
		
		try {
			CacheHelper cacheHelper = new CacheHelper();
			
			// The marker is the string true, with 24*60*60 = 86400 passed as its lifetime, the
			// number of seconds in a day. An IOException is only logged and leaves no marker, and
			// the method returns true either way.
			cacheHelper.addValueToCache(key,"true",24*60*60);
		} catch (IOException e) {
			logger.error(IO_EXCEPTION + e.getMessage());
			logger.debug(IO_EXCEPTION + e);
			
		}
		
		return true;
	}
	
}
