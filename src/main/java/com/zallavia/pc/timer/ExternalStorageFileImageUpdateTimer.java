/*
 * Quartz job that, as a StatefulJob, never has two runs at once. Each run only writes one debug
 * line and calls no service.
 */
package com.zallavia.pc.timer;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.quartz.QuartzJobBean;

public class ExternalStorageFileImageUpdateTimer extends QuartzJobBean implements  StatefulJob{
	private static Logger logger = LoggerFactory
	.getLogger(ExternalStorageFileImageUpdateTimer.class);
	@Override
	protected void executeInternal(JobExecutionContext arg0)
			throws JobExecutionException {
		logger.debug("PARACLOUDJOB calling upload external storage job ");
		
		
	}
}
