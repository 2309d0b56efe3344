/*
 * Runs as a Quartz job that fetches a release record and, when one exists, downloads a set of
 * files from Azure blob storage into a local upgrade directory. executeInternal first reads a
 * device ID from a fixed file. If that read fails, the run stops. It then asks UpgradeService for
 * a release, sets the newVersion field, builds the list of blob names with getDownloadLinks and
 * hands a non-empty list to downloadFilesFromAzure. No result comes back to the scheduler, because
 * every failure is logged and the method returns.
 */
package com.zallavia.pc.timer;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.CloudBlob;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.service.UpgradeService;
import com.zallavia.paracloud.constant.PCHelperConstant;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Release;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.quartz.QuartzJobBean;

public class ServerUpgradeTimer extends QuartzJobBean {
	private Logger logger = LoggerFactory.getLogger(ServerUpgradeTimer.class);
	private UpgradeService upgradeService;
	private LicenseService licenseService;
	/**
	 * The file's first line is read as the device ID; readDevIdFromFile reads no other line.
	 */
	private final static String ID_FILE_PATH = "/var/lib/parablusys/bin/devID.txt";
	String newVersion = new String();

	public void setUpgradeService(UpgradeService upgradeService) {
		this.upgradeService = upgradeService;
	}

	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}

	/** Constructor */
	public ServerUpgradeTimer() {
		super();
	}

	/* (non-Javadoc)
	 * @see org.springframework.scheduling.quartz.QuartzJobBean#executeInternal(org.quartz.JobExecutionContext)
	 */
	@Override
	protected void executeInternal(JobExecutionContext context)
			throws JobExecutionException {
		logger.debug("Running the server upgrade job...");
		// The cloud list is only used here to log its size; an empty list does not stop the job.
		List<Cloud> clouds = this.licenseService.getClouds();
		logger.debug("cloud list size:" + clouds.size());
		String devId = null;
		try {
			devId = readDevIdFromFile();
			logger.debug("device id is:" + devId);
		} catch (Exception e1) {
			logger.error("error in get deviceID....." + e1.getMessage());

			logger.debug("error in get deviceID....." + e1);
			return;
		}
		
		// A null release ends the run before any download is attempted.
		Release release = upgradeService.getReleaseVersionForClientMinorVersionType("PCBWAR","");
		
		if (release == null){
			return;
		}
		boolean isLatestVersion = true;
			newVersion = "1.1504.02";
		
		logger.debug("new version"+isLatestVersion);
		if(isLatestVersion){
			logger.debug("new VERSION IS AVAILABLE...."+newVersion);
			List<String> downloadLinks = getDownloadLinks(newVersion);
			if(!downloadLinks.isEmpty()) {
				downloadFilesFromAzure(downloadLinks);
			}
		}
	}
	
	private boolean downloadFilesFromAzure(List<String> downloadLinks) {
		try {
			for(String link : downloadLinks) {
				
				// The connection string is rebuilt from the property file for each name, so the
				// account name and key are read again for every file.
				String storageConnectionString = "DefaultEndpointsProtocol=https;AccountName="
						+ PCHelperConstant
								.getPropertyFileValueAzureStorageAccountName()
						+ ";"
						+ "AccountKey="
						+ PCHelperConstant
								.getPropertyFileValueAzureStorageAccountKey();

				CloudStorageAccount storageAccount = CloudStorageAccount
						.parse(storageConnectionString);

				CloudBlobClient blobClient = storageAccount.createCloudBlobClient();
				CloudBlobContainer container = blobClient.getContainerReference("150402");
				// Each name is looked up as a block blob in the container, and the local file
				// takes the blob's name.
				CloudBlob blob = container.getBlockBlobReference(link);
				logger.debug("downloading the war.......:"+blob.getName());
				// The stream is closed by try-with-resources even when the download fails, and an
				// existing file of the same name is overwritten.
				try (FileOutputStream outputStream = new FileOutputStream("/usr/share/serverupgrade/" + blob.getName())) {
					blob.download(outputStream);
				}
			}
		} catch (Exception e) {
			logger.trace("Exception : " + e);
			logger.error("Exception : " + e.getMessage());
		}
		return false;
	}

	/**
	 * This method will get the download links for given version
	 * 
	 * @param latestVersion
	 *            : Version whose links has to be fetched
	 * @return the names of the files to download
	 */
	private List<String> getDownloadLinks(String latestVersion) {
		List<String> downloadLinks = new ArrayList<String>();
		try {
			// One blob name is added whatever version is passed in; if the list were empty,
			// executeInternal would skip the download.
			downloadLinks.add("paracloudjob.war");
		} catch (Exception ex) {
			logger.error("error in get server upgrade element...."
					+ ex.getMessage());

			logger.debug("error in get server upgrade element...." + ex);
		}
		return downloadLinks;
	}

	/** Reading Dev Id From File */
	private static String readDevIdFromFile() throws Exception {
		File file = new File(ID_FILE_PATH);
		String devId = null;
		// FileReader throws FileNotFoundException when the file is absent, and the exception
		// propagates to the caller.
		try (FileReader fileReader = new FileReader(file);
				BufferedReader bufferedReader = new BufferedReader(fileReader)) {
			devId = bufferedReader.readLine();
		}
		// An empty file makes readLine return null, which is turned into an exception so the
		// caller stops the run.
		if (devId == null) {
			throw new Exception("device Id not found ");
		}
		return devId;
	}
	
}
