/*
 * Quartz job that ends file shares whose validity has passed. For each cloud it reads every shared
 * file image and skips those whose validUntil is zero. A share counts as expired once the current
 * time passes the end of its validUntil day. Each expired share is unmarked for sharing through
 * the resource funnel service, with a flag telling whether its path lies in a mini cloud, and its
 * id is collected. All collected ids are deleted in one call after every cloud has been processed.
 */
package com.zallavia.pc.timer;

import com.zallavia.bluvault.udc.service.MiniCloudAccessControlService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.paracloud.element.MiniCloudElement;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.SharedFileImage;
import com.zallavia.rf.service.ResourceFunnelDatabaseReadAndWriteService;
import com.zallavia.share.service.SharedFileImageService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.quartz.QuartzJobBean;
import org.springframework.util.CollectionUtils;

public class FileSharingCleanerTimer extends QuartzJobBean {

	private static Logger logger = LoggerFactory
			.getLogger(FileSharingCleanerTimer.class);
	private SharedFileImageService sharedFileImageService;
	private ResourceFunnelDatabaseReadAndWriteService resourceFunnelDatabaseReadAndWriteService;
	private LicenseService licenseService;
	private MiniCloudAccessControlService miniCloudAccessControlService;
	public void setSharedFileImageService(
			SharedFileImageService sharedFileImageService) {
		this.sharedFileImageService = sharedFileImageService;
	}

	public void setResourceFunnelDatabaseReadAndWriteService(
			ResourceFunnelDatabaseReadAndWriteService resourceFunnelDatabaseReadAndWriteService) {
		this.resourceFunnelDatabaseReadAndWriteService = resourceFunnelDatabaseReadAndWriteService;
	}
	
	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}
	
	public void setMiniCloudAccessControlService(
			MiniCloudAccessControlService miniCloudAccessControlService) {
		this.miniCloudAccessControlService = miniCloudAccessControlService;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void executeInternal(JobExecutionContext arg0)
			throws JobExecutionException {
		// One try spans all clouds, so an exception stops the run before the batch delete. Shares
		// unmarked earlier in that run keep their image records until a later run finds them
		// expired again.
		try {
			List<Cloud> clouds = licenseService.getClouds();
			boolean isPathInsideMC = false;
			List<ObjectId> shareIds = new ArrayList<>();
			for (Cloud cloud : clouds) {
				List<SharedFileImage> sharedFileImages = sharedFileImageService
						.getAllSharedFileImages(cloud.getCloudName());
				for (SharedFileImage sharedFileImage : sharedFileImages) {
					long currentTime = System.currentTimeMillis();
					// get all sharedfile images from all accounts and check
					// validity

					if (0 != sharedFileImage.getValidUntil()) {
						if (currentTime > getValidUntilEod(sharedFileImage.getValidUntil())) {
							// check whether the shared path lies inside a mini cloud
							isPathInsideMC=isPathInsideMC(cloud.getCloudId(),sharedFileImage.getDevicePath());
							resourceFunnelDatabaseReadAndWriteService
									.markForSharing(cloud.getCloudId(),
											sharedFileImage.getUserName(),
											cloud.getCloudName(),
											sharedFileImage.getDevicePath(),
											sharedFileImage.getFileName(),
											false,
											sharedFileImage.getUserName(),isPathInsideMC);
							shareIds.add(sharedFileImage.getId());
						}

					} else {
						logger.debug("valid until is zero 00 so skip >>>>>>>>");
					}

				}
				
			}
			if(!CollectionUtils.isEmpty(shareIds)){
				sharedFileImageService.deleteSharedFileImages(shareIds);	
			}
			

		} catch (Exception e) {
			logger.debug("Exception trying to delete expired shared files ... "
					+ e);
			logger.error("Exception trying to delete expired shared files ... "
					+ e.getMessage());
		}
	}
	/**
	 * Moves the time to 23:59:59 of the same day in the default time zone and keeps its
	 * milliseconds. For example, a share valid until 10:15:30.250 expires only after 23:59:59.250
	 * that day.
	 */
	private static long getValidUntilEod(long milliseconds){
		Date date = new Date(milliseconds);
		date.setHours(23);
		date.setMinutes(59);
		date.setSeconds(59);
		return date.getTime();
	}
	
	/**
	 * Compares the path's mini cloud name, ignoring case, with the names of all mini clouds of the
	 * cloud. An empty name returns false without querying the service.
	 */
	private boolean isPathInsideMC(int cloudId,String path){
		String mcNameFromPath=getMCName(path);
		if(StringUtils.isEmpty(mcNameFromPath)){
			return false;
		}
		List<MiniCloudElement> cloudElementList=miniCloudAccessControlService.getAllMiniClouds(cloudId,"").getMiniClouds();
		boolean  isPathInsideMC=false;
		for(MiniCloudElement miniCloudElement:cloudElementList){
			if(mcNameFromPath.equalsIgnoreCase(miniCloudElement.getMiniCloudName())){
				isPathInsideMC =true;
				break;
			}
		}
	return isPathInsideMC;
    }

   /**
    * Returns the second segment after splitting on slashes. /team/docs/a.txt splits into an empty
    * string, team, docs and a.txt, giving team; a path with no slash gives one segment and an
    * empty result.
    */
   private static String getMCName(String path) {
	 String[] list = path.split("/");
	 if(list!=null && list.length<2){
		return ""; 
	 }
	return list[1];
}
}
