/*
 * Quartz job that removes expired authorization tokens. For every cloud it loads all users and
 * runs two token deletions for each user in a fixed order: first the expired tokens based on
 * devices allowed, then the limited-validity-period tokens. Before any of that, it checks the
 * scheduler's running jobs and returns early if another instance fired by the same trigger is
 * still running, so overlapping runs do not repeat the work. All three services come from setters
 * and must be set before the job runs.
 */
package com.zallavia.pc.timer;

import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.cloud.security.service.AuthorizationService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.User;

import java.util.List;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * This class responsible for cleaning the expired tokens
 * 
 *
 */
public class AuthorizationTokenCleanerTimer extends QuartzJobBean {
	
	private Logger logger = LoggerFactory.getLogger(AuthorizationTokenCleanerTimer.class);
	
	private LicenseService licenseService;

	private AuthorizationService authorizationService;
	private UserManagementService managementService;

	/**
	 * @param licenseService the licenseService to set
	 */
	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}

	/**
	 * @param authorizationService the authorizationService to set
	 */
	public void setAuthorizationService(AuthorizationService authorizationService) {
		this.authorizationService = authorizationService;
	}
	

	/**
	 * @param managementService the managementService to set
	 */
	public void setManagementService(UserManagementService managementService) {
		this.managementService = managementService;
	}

	@Override
	protected void executeInternal(JobExecutionContext context)
			throws JobExecutionException {
		
		//prevents multiple instances
		try {
           //prevents multiple instances
           List<JobExecutionContext> jobs = context.getScheduler()
                                                   .getCurrentlyExecutingJobs();

           // The list of currently executing jobs includes this run itself, which is why a
           // matching trigger alone is not enough. Only a match on a different job instance means
           // an earlier firing is still in progress, and then this run skips entirely.
           if(jobs != null && !jobs.isEmpty()) {
               for (JobExecutionContext job : jobs) {
                   if (job.getTrigger().equals(context.getTrigger()) &&
                           !job.getJobInstance().equals(this)) {
                	   logger.debug("There's another instance running,SO skipping>>>>>>>>>>>>> : "+this);
                       return;
                   }
               }
           }
       } catch (SchedulerException e) {
    	   // If the scheduler query fails, the error is only logged and the cleanup still runs, so
    	   // a failure in the overlap check does not stop the job.
    	   logger.debug(e+"");
    	   logger.error(e.getCause()+"");
       }
		
		logger.debug("   start of job AuthorizationTokenCleanerTimer .... ");
		List<Cloud> clouds = licenseService.getClouds();
		for (Cloud cloud : clouds) {
			logger.debug("   Iterating clouds  latest .... "+cloud.getCloudName());
			List<User> users = managementService.getAllUsersDetails(cloud.getCloudId(), cloud.getCloudName());
			logger.debug("   after getall users  .... "+users.size());
			for(User user : users) {
				logger.debug("   deleting token for  .... "+user.getUserName());
				// Both deletions get the cloud id and name, and the second one runs only after the
				// first returns for the same user. Only the first also receives the Cloud object.
				authorizationService.deleteAllExpiredTokensByUserBasedOnDevicesAllowed(cloud.getCloudId(), cloud.getCloudName(), user, cloud);
				logger.debug("   after deleteAllExpiredTokensByUserBasedOnDevicesAllowed  .... "+user.getUserName());
				authorizationService.deleteAllLimitedValiditoryPeriodTokens(cloud.getCloudId(),cloud.getCloudName(),user);
				logger.debug("   after deleteAllLimitedValiditoryPeriodTokens  .... "+user.getUserName());
			}	    		
		}
		logger.debug("   end of job AuthorizationTokenCleanerTimer .... ");
	}
}
