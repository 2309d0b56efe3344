/*
 * Quartz job that updates the backup overview records for each cloud the license service lists,
 * passing only the cloud id to the overview service. Both services are injected through setters
 * before the job fires. There is no exception handling here, so an exception for one cloud stops
 * the update of the clouds after it in the list.
 */
package com.zallavia.pc.timer;

import com.zallavia.bluvault.backup.service.BackupOverViewService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.pcbd.domain.Cloud;

import java.util.List;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.quartz.QuartzJobBean;

public class BackupOverviewTimer extends QuartzJobBean {
	
	private Logger logger = LoggerFactory.getLogger(BackupOverviewTimer.class);
	
	private BackupOverViewService backupOverViewService;
	
	private LicenseService licenseService;

	

	/**
	 * @param licenseService the licenseService to set
	 */
	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}
	/**
	 * @param backupOverViewService the backupOverViewService to set
	 */
	public void setBackupOverViewService(BackupOverViewService backupOverViewService) {
		this.backupOverViewService = backupOverViewService;
	}

	@Override
	protected void executeInternal(JobExecutionContext context)
			throws JobExecutionException {
		
			List<Cloud> clouds = licenseService.getClouds();
			for (Cloud cloud : clouds) {
			    logger.debug(" before updating records in overview table .... ");
			    // An empty cloud list leaves the overview records unchanged for this run.
			    backupOverViewService.updateBackupOverviewElements(cloud.getCloudId());
				logger.debug(" end of updating records in overview table .... ");
			}
	}
}
