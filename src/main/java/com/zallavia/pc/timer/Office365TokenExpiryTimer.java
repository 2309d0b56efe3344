/*
 * Quartz job that finds users whose Office 365 authorization can no longer give an access token
 * and tells them to log in again. For each cloud and each of its users it loads the stored
 * authorization tokens, skips users without any, and asks the token service for an access token. A
 * null or empty result triggers a saved push notification and a token-expired email. As a
 * StatefulJob it never has two runs at once.
 */
package com.zallavia.pc.timer;

import com.zallavia.bluvault.ah.service.PushNotificationService;
import com.zallavia.bluvault.udc.service.PciAuthorizationTokensService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.mail.service.CloudMailService;
import com.zallavia.paracloud.constant.ParaMailHelperConstant;
import com.zallavia.paracloud.element.EmailProps;
import com.zallavia.paracloud.element.EmailRecipent;
import com.zallavia.paracloud.element.UserElement;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.PciAuthorizationTokens;
import com.zallavia.pcbd.domain.User;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.quartz.QuartzJobBean;

public class Office365TokenExpiryTimer extends QuartzJobBean implements StatefulJob{
	private static Logger logger = LoggerFactory.getLogger(Office365TokenExpiryTimer.class);
	private PciAuthorizationTokensService pciAuthorizationTokensService;
	private LicenseService licenseService;
	private UserManagementService userManagementService;
	private CloudMailService cloudMailService;
	private PushNotificationService pushNotificationService;
	
	public void setPushNotificationService(
			PushNotificationService pushNotificationService) {
		this.pushNotificationService = pushNotificationService;
	}

	public void setPciAuthorizationTokensService(
			PciAuthorizationTokensService pciAuthorizationTokensService) {
		this.pciAuthorizationTokensService = pciAuthorizationTokensService;
	}

	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}
	
	public void setUserManagementService(UserManagementService userManagementService) {
		this.userManagementService = userManagementService;
	}
	
	public void setCloudMailService(CloudMailService cloudMailService) {
		this.cloudMailService = cloudMailService;
	}

	@Override
	protected void executeInternal(JobExecutionContext arg0)
			throws JobExecutionException {

		// No exception is caught here, so a failure in any lookup ends the run for the remaining
		// users and clouds.
		List<Cloud> clouds = licenseService.getClouds();
		
		
		for(Cloud cloud : clouds){
			int cloudId = cloud.getCloudId();
			List<User> users = userManagementService.getAllUsersDetails(cloudId,cloud.getCloudName());
			for(User user : users){
				PciAuthorizationTokens pciAuthorizationTokens=pciAuthorizationTokensService.getPciAuthorizationTokensForUserId(cloudId,cloud.getCloudName(),user.getUserId());
				if(null==pciAuthorizationTokens){
					continue;
				}
					logger.debug(pciAuthorizationTokensService+"@@@TOKEN EXPIRY for USER ..."+user.getUserName());
					String accessToken=	pciAuthorizationTokensService.getAccessTokenForOffice365(cloudId,cloud.getCloudName(), pciAuthorizationTokens);
					// StringUtils.isEmpty treats both null and an empty string as a failed token.
					if(StringUtils.isEmpty(accessToken)){
						sendMailAndNotification(cloud,cloudId,user);
					}
				
			}
		}

		
		
		
	}
	private void sendMailAndNotification(Cloud cloud, int cloudId,
			User user) {
		logger.debug("@@@TOKEN EXPIRY trigger email ..."+user.getUserName());
		logger.debug("Before going to save notification$$$$"+pushNotificationService);
		// A failure to save the notification is only logged, so the email is still sent.
		try {
			// The user name is lowercased for the notification.
			pushNotificationService.saveNotificationToDatabase(cloud.getCloudId(), cloud.getCloudName(), 0, user.getUserName().toLowerCase());
		} catch (Exception e) {
			logger.trace("Exception  "+e.getMessage());
			logger.error("Exception  "+e);
		}
		// The email address and name come from a fresh user info lookup by the user name as
		// stored, not from the User object in hand.
		UserElement ue=userManagementService.getUserInfo(cloudId, cloud.getCloudName(), user.getUserName());
		sendEmail(ue,cloud.getCloudName());
		
	}
	
	/**
	 * Builds one email with a single recipient, the affected user, who is also set as the action
	 * by.
	 */
	private void sendEmail(UserElement userElement, String cloudName) {

		EmailProps email = new EmailProps();
		List<EmailRecipent> emailRecipents = new ArrayList<EmailRecipent>();
		email.setAction("token-expired");
		
		EmailRecipent emailRecipent = new EmailRecipent();
		emailRecipent.setUserName(userElement.getUserName());
		emailRecipent.setEmail(userElement.getEmailId());					

		// set actionby
		email.setActionBy(userElement.getUserName());
		
		// DOWNLOAD LINK
		String url=ParaMailHelperConstant.getPropertyFileValueParacloudUrl()+"/portal/odbrelogin"+"?cloudName="+cloudName+"&uEmail="+URLEncoder.encode(userElement.getEmailId(), StandardCharsets.UTF_8)+"&isODBLogin="+true+"&uName="+URLEncoder.encode(userElement.getUserName(), StandardCharsets.UTF_8);
		// The link carries the cloud name, and the URL-encoded email and user name, as query values
		// after the configured base URL.
		email.setDownloadLink(url);								
					// The start date is the send time, formatted by getDate.
					email.setStartDate(getDate(System.currentTimeMillis()));
			emailRecipents.add(emailRecipent);
		

		// send mails

		if (!emailRecipents.isEmpty()) {
			logger.debug(" @@@ Before sending mail ");
			email.setRecipents(emailRecipents);
			cloudMailService.sendMail(email);
		}

	}
	 /**
	  * Formats with the pattern dd-MMM-yyyy HH:mm:ss, that is two-digit day, abbreviated month
	  * name, four-digit year and 24-hour time, in the default locale and time zone. A new
	  * formatter is made for each call.
	  */
	 private String getDate(long dateVal){		
			Date date = new Date(dateVal);		
							
			SimpleDateFormat df2 = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
			return df2.format(date);
		}
	
}
