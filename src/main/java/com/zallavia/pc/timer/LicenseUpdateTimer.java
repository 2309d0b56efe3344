/*
 * Quartz job that, for each cloud the license service lists, refreshes its license through the
 * update API and logs the returned status. After all clouds it reinitialises the cloud mappings
 * once.
 */
package com.zallavia.pc.timer;

import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.pcbd.domain.Cloud;

import java.util.List;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.quartz.QuartzJobBean;

public class LicenseUpdateTimer extends QuartzJobBean {
	private Logger logger = LoggerFactory.getLogger(LicenseUpdateTimer.class);
	private LicenseService licenseService;
	
	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}

	@Override
	protected void executeInternal(JobExecutionContext arg0)
			throws JobExecutionException {
		List<Cloud> clouds = licenseService.getClouds();
		// A null cloud list ends the run without reinitialising the mappings.
		if(clouds==null){
		    return;
		}
		for(Cloud cloud : clouds){
			int licenseUpdateStatus =licenseService.updateLicenseFromZallaviaApi(cloud.getCloudName());
			logger.debug("Status After License Update ="+licenseUpdateStatus);
		}
		licenseService.reInitialiseCloudMappings();
	}
}
