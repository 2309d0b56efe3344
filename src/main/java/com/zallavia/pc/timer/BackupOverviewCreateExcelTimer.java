/*
 * Quartz job that asks the report service to create the backup overview Excel file for each cloud
 * the license service lists, passing only the cloud id. Both services come from setters. There is
 * no exception handling here, so an exception thrown for one cloud ends the run before later
 * clouds are processed.
 */
package com.zallavia.pc.timer;

import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.report.service.ReportService;

import java.util.List;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * This class responsible for creating the backup overview excel file
 * 
 *
 */
public class BackupOverviewCreateExcelTimer extends QuartzJobBean {
	
	private Logger logger = LoggerFactory.getLogger(BackupOverviewCreateExcelTimer.class);
	
	private ReportService reportService;
	
	private LicenseService licenseService;

	

	/**
	 * @param licenseService the licenseService to set
	 */
	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}
	
	/**
	 * @param reportService the reportService to set
	 */
	public void setReportService(ReportService reportService) {
		this.reportService = reportService;
	}


	@Override
	protected void executeInternal(JobExecutionContext context)
			throws JobExecutionException {
		
			List<Cloud> clouds = licenseService.getClouds();
			for (Cloud cloud : clouds) {
				
			    logger.debug(" before create excel records in overview table .... ");
				// Clouds are processed one after another, so each file is created before the next
				// cloud starts.
				reportService.createExcelForBackupOverview(cloud.getCloudId());
				logger.debug(" end of create excel in overview table .... ");
			}
	}
}
