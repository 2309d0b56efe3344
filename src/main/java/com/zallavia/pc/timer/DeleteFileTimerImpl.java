/*
 * A scheduled job that trims older file revisions cloud by cloud. For each cloud whose base folder
 * exists on disk, it counts the latest file revisions and has the service delete older revisions
 * in offset batches of 500. It then saves a task entry for that cloud. A null cloud list ends the
 * run.
 */
package com.zallavia.pc.timer;

import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.paracloud.constant.PCHelperConstant;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.rf.service.DeleteTimerService;

import java.io.File;
import java.util.List;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.scheduling.quartz.QuartzJobBean;

public class DeleteFileTimerImpl extends QuartzJobBean {
  
  private DeleteTimerService deleteTimerService;

  private LicenseService licenseService;
  
  public void setLicenseService(LicenseService licenseService) {
    this.licenseService = licenseService;
  }
  public void setDeleteTimerService(DeleteTimerService deleteTimerService) {
    this.deleteTimerService = deleteTimerService;
  }
  
  @Override
  protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
   List<Cloud> clouds = licenseService.getClouds();
   if(clouds == null) return;
   // Batch offsets step by this limit: 1200 revisions give offsets 0, 500 and 1000. A count of 0
   // runs no batch, but saveTask still runs.
   int limit = 500;
      for (Cloud cloud : clouds) {
        if(!checkIfDeviceIsAttached(cloud.getCloudName())) continue;
        Long fileRevisionCount = deleteTimerService.getCountOfAllLatestFileRevisions(cloud.getCloudId(),
            cloud.getCloudName(), cloud.getVersioningEnabled());
        for (int i = 0; i < fileRevisionCount; i += limit) {
          // process revisions in batches of "limit"
          deleteTimerService.deleteOlderFileRevisionsBasedOnRevisionCount(
              cloud.getCloudId(), cloud.getCloudName(), cloud, cloud.getVersioningEnabled(), i, limit);
        }
        // Runs once per attached cloud, after all of its batches.
        deleteTimerService.saveTask(cloud.getCloudId(),cloud.getCloudName());
     }
  }
  
  /**
   * A cloud counts as attached only when its configured base folder exists. Clouds without it are
   * skipped entirely, including saveTask.
   */
  protected boolean checkIfDeviceIsAttached(String cloudName) {
    if (new File(PCHelperConstant.getPropertyFileValueZallaviaFolderBasePath(cloudName)).exists()) {
      return true;
    }
      return false;
    }
}
