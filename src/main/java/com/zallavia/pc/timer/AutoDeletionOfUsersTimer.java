/*
 * Quartz job that calls the user management service to find and mark users for deletion, once for
 * each cloud the license service reports. The call takes no arguments, so the number of calls
 * equals the number of clouds. Both services are supplied through setters before the job fires.
 */
package com.zallavia.pc.timer;

import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.pcbd.domain.Cloud;

import java.util.List;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * This class responsible for finding and marking users for auto deletion
 * 
 *
 */
public class AutoDeletionOfUsersTimer extends QuartzJobBean {
	
	private Logger logger = LoggerFactory.getLogger(AutoDeletionOfUsersTimer.class);
	
	private LicenseService licenseService;

	private UserManagementService managementService;


	/**
	 * @param licenseService the licenseService to set
	 */
	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}

	
	

	/**
	 * @param managementService the managementService to set
	 */
	public void setManagementService(UserManagementService managementService) {
		this.managementService = managementService;
	}




	@Override
	protected void executeInternal(JobExecutionContext context)
			throws JobExecutionException {
		
		
		logger.debug("   start of job AutoDeletionOfUsersTimer .... ");
		List<Cloud> clouds = licenseService.getClouds();
		// An empty cloud list means no marking call is made at all.
		for (Cloud cloud : clouds) {
			managementService.findAndMarkUsersToDelete();
		}
		logger.debug("   end of job AutoDeletionOfUsersTimer .... ");
	}
}
