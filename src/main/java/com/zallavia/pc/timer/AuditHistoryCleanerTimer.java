/*
 * Quartz job that, on each run, gets every cloud from the license service and deletes that cloud's
 * audit history older than thirty days. The cutoff is recomputed from the current time for each
 * cloud. Both services arrive through setters and must be set before the job fires.
 */
package com.zallavia.pc.timer;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.pcbd.domain.Cloud;

import java.util.List;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.scheduling.quartz.QuartzJobBean;

public class AuditHistoryCleanerTimer extends QuartzJobBean {

	private LicenseService licenseService;
	private AuditHistoryService auditHistoryService;
	
	/**
	 * Thirty days in milliseconds is 30 × 24 × 60 × 60 × 1000 = 2,592,000,000, which exceeds the
	 * int range; the long literals keep the product from overflowing.
	 */
	private static final long THIRTHY_DAYS_TIME_PERIOD = 30L*24L*60*60*1000;

	/**
	 * @param auditHistoryService
	 *            the auditHistoryService to set
	 */
	public void setAuditHistoryService(
			AuditHistoryService auditHistoryService) {
		this.auditHistoryService = auditHistoryService;
	}

	/**
	 * @param licenseService
	 *            the licenseService to set
	 */
	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}

	@Override
	protected void executeInternal(JobExecutionContext context)
			throws JobExecutionException {
		List<Cloud> clouds = licenseService.getClouds();
		for (Cloud cloud : clouds) {
			// removing audit history older than thirty days
			auditHistoryService.cleanAuditHistoryByTimeStamp(cloud.getCloudId(),
					cloud.getCloudName(), System.currentTimeMillis() - THIRTHY_DAYS_TIME_PERIOD);
		}

	}
}
