/*
 * Runs as a Quartz job that, for each licensed cloud in turn, gathers crawl, delete, DOD, download
 * and upload request counts plus device and user counts and the newly created or modified devices.
 * These are packed into a CloudInformationElement, marshalled to XML and POSTed over HTTPS to the
 * configured API URL with "/statistic" appended. sendStatisticToZallavia turns every IOException
 * into a log entry and a status value, so a failed send does not stop the next cloud. Exceptions
 * thrown by the services are not caught, however, and they end the loop.
 */
package com.zallavia.pc.timer;

import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.paracloud.constant.PCHelperConstant;
import com.zallavia.paracloud.element.CloudInformationElement;
import com.zallavia.paracloud.element.DeviceElement;
import com.zallavia.paracloud.element.DeviceListElement;
import com.zallavia.paracloud.util.DiskSpaceHelper;
import com.zallavia.paracloud.util.JaxBSerializerHelper;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.psc.service.CrawlStatisticsCollector;
import com.zallavia.psc.service.UserAndDeviceStatisticService;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.scheduling.quartz.QuartzJobBean;

public class StatisticsUpdaterTimer extends QuartzJobBean {
	/**
	 * This status is returned when no HTTP status was obtained; it stays apart from real HTTP
	 * codes and from the -1 that getResponseCode gives for a response that is not valid HTTP.
	 */
	private static final int STATUS_FAILED = -10;
	private Logger logger = LoggerFactory.getLogger(StatisticsUpdaterTimer.class);
	private static final String IO_EXCEPTION = "IOException  ";
	private CrawlStatisticsCollector crawlStatisticsCollector;
	private UserAndDeviceStatisticService userAndDeviceStatisticService;
	private LicenseService licenseService;
	
	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}
	
	public void setCrawlStatisticsCollector(CrawlStatisticsCollector crawlStatisticsCollector) {
		this.crawlStatisticsCollector = crawlStatisticsCollector;
		
	}
	
	public void setUserAndDeviceStatisticService(UserAndDeviceStatisticService userAndDeviceStatisticService) {
		this.userAndDeviceStatisticService = userAndDeviceStatisticService;
	}
	
	/* (non-Javadoc)
	 * @see org.springframework.scheduling.quartz.QuartzJobBean#executeInternal(org.quartz.JobExecutionContext)
	 */
	@Override
	protected void executeInternal(JobExecutionContext context)
			throws JobExecutionException {
		// Clouds are handled one after another, and a runtime exception from a collector for one
		// cloud skips all the clouds after it.
		for (Cloud cloud : licenseService.getClouds()) {
			sendStatisticsForGivenCloud(cloud.getCloudId(), cloud.getCloudName(), cloud);
		}
		}
		
	/**
	 * The queries all run before the element is built, and the returned status of the send is not
	 * read here.
	 */
	protected void sendStatisticsForGivenCloud(int cloudId, String cloudName, Cloud cloud) {
		logger.debug("here0");
		Map<String, Long> fileTypeCount = crawlStatisticsCollector
				.getFileTypeCount(cloudId,cloudName);
		
		List<Device> devices = userAndDeviceStatisticService.getNewlyCreatedAndModifiedDevices(cloudId,cloudName);
		long totalc = crawlStatisticsCollector.getTotalNumberOfCrawlRequest(cloudId,cloudName);
		long totald= crawlStatisticsCollector.getTotalNumberOfDeleteRequest(cloudId,cloudName);
		long totaldod=crawlStatisticsCollector.getTotalNumberOfDODRequest(cloudId,cloudName);
		long totaldown=crawlStatisticsCollector.getTotalNumberOfDownloadRequest(cloudId,cloudName);
		long totalu=crawlStatisticsCollector.getTotalNumberOfUploadRequest(cloudId,cloudName);
		long totaldev = userAndDeviceStatisticService.getNumberOfDevicePresent(cloudId, cloudName, false);
		long totaluse  =userAndDeviceStatisticService.getNumberOfUserPresent(cloudId, cloudName);
		logger.debug("here");
		
		CloudInformationElement cloudInformationElement =fillCloudInformationDetails(cloudId,cloudName,cloud,fileTypeCount,devices,totalc,totald,totaldod,totaldown,totalu,totaldev,totaluse);
		
		sendStatisticToZallavia(cloudInformationElement);
		
	}

	private CloudInformationElement fillCloudInformationDetails(int cloudId, String cloudName,
			Cloud cloud, Map<String, Long> fileTypeCount, List<Device> devices, long totalc,
			long totald, long totaldod, long totaldown, long totalu,long totaldev, long totaluse) {
		CloudInformationElement cloudInformationElement = new CloudInformationElement();
		
		DeviceListElement deviceListElement =setDeviceListElement(devices);
		// Total file size is whatever DiskSpaceHelper.spaceUsedInKB reports for the cloud's name,
		// looked up on each call.
		long fileSizeCount= DiskSpaceHelper.spaceUsedInKB(cloud.getCloudName());
		cloudInformationElement.setCloudName(cloud.getCloudName());
		cloudInformationElement.setFileSystemSpaceRemaining(0);
		cloudInformationElement.setTotalFilesSize(fileSizeCount);
		cloudInformationElement.setActiveDeviceCount(totaldev);
		cloudInformationElement.setUserCount(totaluse);
		cloudInformationElement.setLatestCrawlRequestcount(totalc);
		cloudInformationElement.setLatestDeleteOperationCount(totald);
		cloudInformationElement.setLatestDODRequestCount(totaldod);
		cloudInformationElement.setLatestDownloadRequestCount(totaldown);
		cloudInformationElement.setLatestUploadRequestCount(totalu);
		cloudInformationElement.setDeviceListElement(deviceListElement);
		
		return cloudInformationElement;
	}

	/**
	 * BeanUtils.copyProperties copies each property whose name and type match between Device and
	 * DeviceElement. An empty device list yields an element holding an empty list, and a null list
	 * throws NullPointerException in the loop.
	 */
	private DeviceListElement setDeviceListElement(List<Device> devices) {
		List<DeviceElement> devElementList = new ArrayList<DeviceElement>();
		DeviceListElement deviceListElement = new DeviceListElement();
		for (Device device : devices) {
			DeviceElement deviceElement = new DeviceElement();
			BeanUtils.copyProperties(device, deviceElement);
			devElementList.add(deviceElement);
		}
		deviceListElement.setDeviceList(devElementList);
		return deviceListElement;
	}
	
	/**
	 * Returns the HTTP status code of the POST, or STATUS_FAILED when the XML could not be built,
	 * the URL is malformed, or the connection or response code could not be obtained.
	 */
	private int sendStatisticToZallavia(CloudInformationElement cloudInformationElement){
		int status =  STATUS_FAILED;
		StringBuilder urlWithParams = new StringBuilder(PCHelperConstant.getPropertyFileValueZallaviaApiUrl())
				.append("/statistic");
		String xmlRequest = JaxBSerializerHelper.marshallCloudInformationElement(cloudInformationElement);
		// A null XML result returns before any connection is opened.
		if(xmlRequest == null){
			return STATUS_FAILED;
		}
		HttpsURLConnection conn;
		try {
			URL url = new URL(urlWithParams.toString());
			// The configured URL must use https; for an http URL this cast throws
			// ClassCastException, which none of these catch blocks handles.
			conn = (HttpsURLConnection) url.openConnection();
			
		}
		catch (MalformedURLException ex) {
			logger.debug("Exception", ex);
			logger.error("MalformedURLException  " + ex.getMessage());
			return status;
		} catch (IOException ex) {
			logger.debug("Exception", ex);
			logger.error(IO_EXCEPTION + ex.getMessage());
			return status;
		}
		// setDoOutput has to be set before getOutputStream is called, or writing the request body
		// fails.
		conn.setDoOutput(true);
		conn.setDoInput(true);
		try {
			// setRequestMethod can throw ProtocolException, an IOException, which makes the outer
			// catch return STATUS_FAILED.
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-type", "application/xml");
			// The writer uses UTF-8, the encoding the XML declares; no charset is declared in the
			// Content-type header. A failed write is only logged, and the method still goes on to
			// read a status.
			try (OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8)){
				wr.write(xmlRequest);
			} catch (IOException e) {
				logger.debug(IO_EXCEPTION + e);
				logger.error(IO_EXCEPTION + e.getMessage());
			} 
		} catch (IOException ex) {
			logger.debug("Exception", ex);
			return status;
		}
		try {
			// getResponseCode completes the exchange and reads the status line; when it fails the
			// method still returns STATUS_FAILED.
			status = conn.getResponseCode();
		} catch (IOException ex) {
			logger.trace("IO Exception " + ex);
			logger.error("IO Exception " + ex.getMessage());
			return status;
		} 
		// open and close the response stream
		try {
			// For an error status such as 500, getInputStream throws IOException. That is only
			// logged, so the method still returns 500.
			BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
			bis.close();
		} catch (IOException e) {
			logger.debug("Exception", e);
			
		}
		return status;

		
	}

}
