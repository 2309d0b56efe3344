/*
 * A scheduled job that, for each cloud returned by the license service, asks the user management
 * service to delete old sync overview records by cloud id. The cutoff for what counts as old lies
 * inside that service, since only the id is passed.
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

public class DeleteSyncOverviewTimer extends QuartzJobBean {

  private Logger logger = LoggerFactory.getLogger(DeleteSyncOverviewTimer.class);

  /**
   * Both services are injected through setters and must be set before the job runs.
   */
  private UserManagementService userManagementService;
  private LicenseService licenseService;

  public void setUserManagementService(UserManagementService userManagementService) {
    this.userManagementService = userManagementService;
  }

  /**
   * @param licenseService the licenseService to set
   */
  public void setLicenseService(LicenseService licenseService) {
    this.licenseService = licenseService;
  }

  @Override
  protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
    // An empty list deletes nothing. Each cloud is handled independently in list order.
    List<Cloud> clouds = licenseService.getClouds();
    for (Cloud cloud : clouds) {
      logger.debug(" before deleting records in overview table .... ");
      userManagementService.deleteOldSyncOverView(cloud.getCloudId());
      logger.debug(" end of deleting records in overview table .... ");
    }
  }

}
