/*
 * A scheduled job that, for every cloud, walks each user's stored backup file entries page by
 * page. For each page it asks the cleaner service which entries belong to deleted backups, then
 * passes those to the service to remove the entries and mark their chunks for deletion. Users are
 * handled in name order. Implementing StatefulJob stops Quartz from running two instances of this
 * job at once. Any exception ends the whole run and is only logged.
 */
package com.zallavia.pc.timer;

import com.zallavia.bluvault.backup.service.BackupDataCleanerService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.paracloud.element.UserElement;
import com.zallavia.pcbd.domain.BackupFile;
import com.zallavia.pcbd.domain.Cloud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.bson.types.ObjectId;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.quartz.QuartzJobBean;
import org.springframework.util.CollectionUtils;

public class DeleteExternalStorageDataTimer extends QuartzJobBean implements StatefulJob {

  private static Logger logger = LoggerFactory.getLogger(DeleteExternalStorageDataTimer.class);
  private BackupDataCleanerService backupDataCleanerService;
  private LicenseService licenseService;
  /**
   * All three services are injected through setters and are used without null checks.
   */
  private UserManagementService userManagementService;
  
  

  public void setBackupDataCleanerService(BackupDataCleanerService backupDataCleanerService) {
    this.backupDataCleanerService = backupDataCleanerService;
  }

  @Override
  protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
    logger.debug("@@@ Delete JOB STARTED for delete blob...");
    try {
      List<Cloud> clouds = licenseService.getClouds();
      for (Cloud cloud : clouds) { 
        getAllDeletedBackupImagesAndDeleteFromExternalStorage(cloud);  
      }
      logger.debug("@@@@ Delete JOB ENDED...");
    } catch (Exception e) {
      logger.error("Exception : " + e.getMessage());
      logger.debug("Exception : " + e);
    }
  }
   /**
    * Pages are indexed by i. The number of pages comes from the entry count, so every page index
    * up to count/300 is visited.
    */
   private void getAllDeletedBackupImagesAndDeleteFromExternalStorage(Cloud cloud) {
	   List<UserElement> users = userManagementService.getAllUsers(cloud.getCloudId(), cloud.getCloudName());
	   // Sorting by user name, case-sensitive String order, fixes the order in which users are
	   // processed.
	   Collections.sort(users, new Comparator<UserElement>() {
		   @Override
	      public int compare(UserElement d1, UserElement d2) {
	        return d1.getUserName().compareTo(d2.getUserName());
	      }
	    });
	   for (UserElement user : users) {
		   long count = backupDataCleanerService.getCountOfODTable(cloud.getCloudId(),cloud.getCloudName(),user.getUserName());
		   long modCount = 0;
		   // The loop runs modCount + 1 pages. Counts 0 to 300 give only page 0, 301 gives pages 0
		   // and 1, and 650 gives pages 0, 1 and 2.
		   if(count > 300) {
			   modCount = count/300;
		   }
		   for(int i=0; i <= modCount; i++) {
			   List<BackupFile> backupFiles = backupDataCleanerService.getBackupFiles(cloud.getCloudId(),cloud.getCloudName(),user.getUserName(),i);
			   logger.debug(user.getUserName() + "<<<<<<<<<<user name backup  file list size>>>>>> for" + i +"is>>>" + backupFiles.size());
			   // An empty page has nothing to check, so the next index is tried.
			   if (CollectionUtils.isEmpty(backupFiles)) {
				   logger.debug("BackupList Size is zeroooooooooooooo");
				   continue;
			   }
			   List<BackupFile> filesToDelete = checkWithBackupImageTableGetFilesToDelete(backupFiles, cloud, user.getUserName());
			   logger.debug(user.getUserName() + "<<<<<<<<<<user name file list size after check with backup image table>>>>>> for" + i +"is>>>" + filesToDelete.size());
			   
			   // Only the entries from this page that match deleted backups are passed on, so
			   // entries of live backups are never handed to the delete call.
			   backupDataCleanerService.deleteODTableEntriesAndMarkchunksToDelete(cloud.getCloudId(), cloud.getCloudName(), user.getUserName(), filesToDelete);
		}
	}
  }
   
  /**
   * Collects the ids of the page's entries and asks the service which of them belong to deleted
   * backups. The answer is then mapped back to the entries themselves.
   */
  private List<BackupFile> checkWithBackupImageTableGetFilesToDelete(List<BackupFile> backupFiles,  Cloud cloud,
			String user) {
	  List<ObjectId> objectIds = new ArrayList<>();
	for(BackupFile backupFile : backupFiles) {
		objectIds.add(backupFile.getId());
	}
	List<ObjectId> deletedBackupIds = backupDataCleanerService.getDeletedBackupIds(cloud.getCloudId(),cloud.getCloudName(),user,objectIds);
	  return compareAndGetDeletedBackupFiles(deletedBackupIds, backupFiles);
}

/**
 * For each returned id, takes the first page entry whose id has the same string form; ids with no
 * matching entry are dropped. The result follows the order of deletedBackupIds and costs ids ×
 * entries comparisons.
 */
private List<BackupFile> compareAndGetDeletedBackupFiles(List<ObjectId> deletedBackupIds, List<BackupFile> backupFiles) {
	List<BackupFile> deletedBackupFilesList = new ArrayList<>();
	for(ObjectId backupId : deletedBackupIds) {
		for (BackupFile backupFile : backupFiles) {
		    if(backupFile.getId().toString().contentEquals(backupId.toString())) {
		    	deletedBackupFilesList.add(backupFile);
		    	break;
		    }
		  }
	}
	return deletedBackupFilesList;
}

public void setLicenseService(LicenseService licenseService) {
    this.licenseService = licenseService;
  }
public void setUserManagementService(UserManagementService userManagementService) {
  this.userManagementService = userManagementService;
}
}
