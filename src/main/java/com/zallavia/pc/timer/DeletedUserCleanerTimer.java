/*
 * Runs as a Quartz job that, for every cloud the license service lists, purges what is left of
 * deleted users and deleted devices through the backup data cleaner. For each cloud it first
 * fetches both lists. For each user it then deletes the database entries and dereferences the
 * chunks in that user's backup images. For each device it only dereferences chunks. The four
 * services are injected through setters and must all be set before the job runs, and as a
 * StatefulJob it never has two runs going at once.
 */
package com.zallavia.pc.timer;

import com.zallavia.bluvault.backup.service.BackupDataCleanerService;
import com.zallavia.bluvault.udc.service.DeviceManagementService;
import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.DeletedUser;
import com.zallavia.pcbd.domain.Device;

import java.util.List;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.quartz.QuartzJobBean;

/*
 * flush entries from Db for deleted user also dereference shas
 */
public class DeletedUserCleanerTimer extends QuartzJobBean implements StatefulJob{
	
	private static Logger logger = LoggerFactory.getLogger(DeletedUserCleanerTimer.class);
	private BackupDataCleanerService backupDataCleanerService;
	private LicenseService licenseService;
	private UserManagementService userManagementService;
	private DeviceManagementService deviceManagementService;
	
	
	public void setBackupDataCleanerService(BackupDataCleanerService backupDataCleanerService) {
		this.backupDataCleanerService = backupDataCleanerService;
	}
		
	/**
	 * A single try covers all clouds. An exception from any service call stops the remaining
	 * users, devices and clouds of this run and is only logged. The next scheduled run starts
	 * again from the first cloud.
	 */
	protected void executeInternal(JobExecutionContext arg0)
			throws JobExecutionException {
		
		logger.debug("@@@ Delete JOB STARTED for delete blob...");
		try {
			List<Cloud> clouds = licenseService.getClouds();
			for(Cloud cloud : clouds){
				
				logger.debug("deviceManagementService>>>"+deviceManagementService);
				
				List<DeletedUser> userElements = userManagementService.getAllDeletedUsers(cloud.getCloudId(),cloud.getCloudName());
				List<Device> deletedDevices = deviceManagementService.getAllDeletedDevices(cloud.getCloudId(),cloud.getCloudName());
				
				for(DeletedUser element : userElements){
					logger.debug(element.getUserName()+"<<<<<<<<<<username for delete");
					// The user's database entries are removed before its chunks are dereferenced.
					triggerJobToDeleteUserData(cloud.getCloudId(),cloud.getCloudName(),element.getUserName());
					triggerChunkDereferenceJob(cloud.getCloudId(),cloud.getCloudName(),element.getUserName(),null);
				}
				
				for(Device device : deletedDevices){
					triggerChunkDereferenceJob(cloud.getCloudId(),cloud.getCloudName(),null,device);
				}
				
			}
			logger.debug("@@@@ Delete JOB ENDED...");
		} catch (Exception e) {
			logger.debug("Exception : " + e);
			logger.error("Exception : " + e.getMessage());
		} 
		
	}
	
	/*
	 *for dereferencing shas from the backup images of a deleted user or device
	 */
	private void triggerChunkDereferenceJob(int cloudId, String cloudName,String userName,Device device){
		// The cleaner gets either a user name with a null device, from the user loop, or a null
		// user name with a device, from the device loop.
		backupDataCleanerService.dereferenceChunksInBackupImages(cloudId, cloudName, userName, device);
	}
	
	/*
	 *for deleting the DB entries of a deleted user
	 */
	private void triggerJobToDeleteUserData(int cloudId,String cloudName,String user){
		backupDataCleanerService.deleteDBEntriesForDeletedUser(cloudId, cloudName, user);
	}

	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}

	public void setUserManagementService(UserManagementService userManagementService) {
		this.userManagementService = userManagementService;
	}

	public void setDeviceManagementService(
			DeviceManagementService deviceManagementService) {
		this.deviceManagementService = deviceManagementService;
	}

	
}
