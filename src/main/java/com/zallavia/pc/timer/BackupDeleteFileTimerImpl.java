/*
 * Quartz job that prunes older backup revisions cloud by cloud. Clouds whose base folder does not
 * exist on disk are skipped. For each remaining cloud it reads the count of latest backup
 * revisions and calls the delete service in pages of 500, passing the running offset. An exception
 * in one cloud is logged and the loop moves on to the next cloud.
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.quartz.QuartzJobBean;

public class BackupDeleteFileTimerImpl extends QuartzJobBean {

	private static Logger logger = LoggerFactory.getLogger(BackupDeleteFileTimerImpl.class);
	
	private LicenseService licenseService;

	private DeleteTimerService deleteTimerService;

	public void setDeleteTimerService(DeleteTimerService deleteTimerService) {
		this.deleteTimerService = deleteTimerService;
	}

	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}

	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {

		List<Cloud> clouds = licenseService.getClouds();
		if(clouds == null){
			return;
		}
		
		// Page size. With a count of 1,200, the delete is called with offsets 0, 500 and 1000, and
		// the loop stops when i reaches 1500. With a count of 0, no delete is called.
		int limit = 500;
		for (Cloud cloud : clouds) {
			
			if(!checkIfDeviceIsAttached(cloud.getCloudName()))
				continue;

			
			
			
			Long backupRevisionCount = null;
			logger.debug("BEFORECALL getCountOfAllLatestBackupRevisions ..... ");
		
			int i = 0;
			try{
				backupRevisionCount = deleteTimerService.getCountOfAllLatestBackupRevisions(cloud.getCloudId(), cloud.getCloudName());
				// A null count throws NullPointerException when it is unboxed for the comparison;
				// the catch below logs it and the next cloud is processed.
				while(i < backupRevisionCount){
					deleteTimerService.deleteOlderBackupRevisionsBasedOnRevisionCount(cloud.getCloudId(), cloud.getCloudName(), cloud, i, limit);
					i += limit;
				}
				
			}catch(Exception e){
				logger.error("BEFORECALL getCountOfAllLatestBackupRevisions EXCEPTION ..... "+e.getMessage());
				logger.debug("BEFORECALL getCountOfAllLatestBackupRevisions EXCEPTION ..... "+e);
			}
		}

	}


	/**
	 * Checks if the base folder of the cloud exists
	 * @return true - if device is attached
	 *		  false - if device is not found
	 */
	protected boolean checkIfDeviceIsAttached(String cloudName) {
		// The base path is read from the property file for the named cloud, and only its existence
		// is tested.
		if(new File(PCHelperConstant.getPropertyFileValueZallaviaFolderBasePath(cloudName)).exists()){
			return true;
		}
		return false;
	}

	

}
