/*
 * A scheduled Quartz job that asks a remote upgrade API for newer versions of the installed
 * releases and installs them. Each run loads all stored releases and splits off the one whose
 * product family equals the hard-coded special family; every other release becomes an upgrade
 * request element. The special release's version is posted to one endpoint, and the returned
 * script is downloaded to a configured path and executed. The remaining releases are then posted
 * as one batch to a second endpoint, and each returned client file is downloaded; a stored release
 * record is updated only after its download succeeds. Checked I/O failures are logged rather than
 * thrown to the scheduler.
 */
package com.zallavia.pc.timer;

import com.zallavia.cloud.security.service.UpgradeService;
import com.zallavia.paracloud.constant.PCHelperConstant;
import com.zallavia.paracloud.element.ClientUpgradeRequestElement;
import com.zallavia.paracloud.element.UpgradeRequestElement;
import com.zallavia.paracloud.util.JaxBSerializerHelper;
import com.zallavia.pcbd.domain.Release;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.quartz.QuartzJobBean;

public class CloudUpdateTimer extends QuartzJobBean {

  private Logger logger = LoggerFactory.getLogger(CloudUpdateTimer.class);

  /**
   * Set through the setter below. executeInternal uses it without a null check, so it must be
   * injected before the scheduler fires the job.
   */
  private UpgradeService upgradeService;

  private static final String IO_EXCEPTION = "IOException ";

  public void setUpgradeService(UpgradeService upgradeService) {
    this.upgradeService = upgradeService;
  }

  @Override
  protected void executeInternal(JobExecutionContext context) throws JobExecutionException {

    // A null list ends the run quietly. An empty list falls through and stops at the missing
    // special-release check below.
    List<Release> oldReleaseList = upgradeService.loadAllRelease();
    if (oldReleaseList == null) {
      this.logger.debug("old release list is null ");
      return;
    }
    // Filled as a side effect by the next call with one element per non-special release. The same
    // list is reused later for the batched client request, so its order follows oldReleaseList.
    List<UpgradeRequestElement> upgradeRequestElementList =
        new ArrayList<UpgradeRequestElement>();
    Release oldParaCloudRelease = formUpgradeElementListForReleaseElement(oldReleaseList,
        upgradeRequestElementList);

    // Without the special release the job returns before either request, so the client check is
    // skipped as well.
    if (oldParaCloudRelease == null) {
      this.logger.debug("paracloud Old Release Version Not found ");
      return;
    }

    ResponseStatusCodeAndXml responseStatusCodeAndXml = null;
    try {
      // An IOException here leaves the holder null, so the failure branch below ends the run.
      responseStatusCodeAndXml =
          getLatestParacloudVersionToDownload(oldParaCloudRelease);
    } catch (IOException e1) {
      this.logger.debug(IO_EXCEPTION + e1);
      this.logger.error(IO_EXCEPTION + e1.getMessage());
    }

    // Only a missing response or status 500 counts as failure. Any other non-200 code, such as
    // 404, carries no XML, so the install step does nothing but the client batch still runs.
    if (responseStatusCodeAndXml == null
        || responseStatusCodeAndXml.getStatusCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
      this.logger.debug("response null");
      this.logger.debug("" + responseStatusCodeAndXml);
      if (responseStatusCodeAndXml != null)
        this.logger.debug(" " + responseStatusCodeAndXml.getStatusCode());
      return;
    }

    this.logger.debug("The upgrade status code is:" + responseStatusCodeAndXml.getStatusCode());
    // The install step reports no result back, so the client batch below runs whether or not the
    // script was fetched.
    downloadAndInstallParacloudUpdate(responseStatusCodeAndXml);
    try {
      updateBlusyncClientsComplete(oldReleaseList, upgradeRequestElementList);
    } catch (IOException e) {
      this.logger.debug(IO_EXCEPTION + e);
      this.logger.error(IO_EXCEPTION + e.getMessage());
    }
  }

  private void downloadAndInstallParacloudUpdate(
      ResponseStatusCodeAndXml responseStatusCodeAndXml) {
    // The XML is set only for a 200 response, so every other status skips the install.
    if (responseStatusCodeAndXml.getXmlResponse() != null) {
      UpgradeRequestElement upgradeRequestElement =
          JaxBSerializerHelper.unmarshallUpgradeRequestElement(responseStatusCodeAndXml
              .getXmlResponse());
      // The script always lands at the same configured directory plus script name, so each run
      // overwrites the previous script.
      boolean isDownloaded =
          downloadFileToPath(PCHelperConstant.getPropertyFileValueParacloudDownloadPath()
              + PCHelperConstant.getPropertyFileValueDownloadScriptName(),
              upgradeRequestElement.getDownloadLink());
      if (isDownloaded) {
        // run the install script
        try {
          // The downloaded file has no execute permission, so it is granted before launching. exec
          // starts the script as a separate process and returns at once; its output and exit code
          // are not read here.
          new File(PCHelperConstant.getPropertyFileValueParacloudDownloadPath()
              + PCHelperConstant.getPropertyFileValueDownloadScriptName()).setExecutable(true);
          Runtime.getRuntime().exec(
              PCHelperConstant.getPropertyFileValueParacloudDownloadPath()
                  + PCHelperConstant.getPropertyFileValueDownloadScriptName());
        } catch (IOException e) {
          this.logger.debug("IOException ", e);
        }
      }
    }
  }

  private void updateBlusyncClientsComplete(List<Release> oldReleaseList,
      List<UpgradeRequestElement> upgradeRequestElementList) throws IOException {

    // With no non-special releases there is nothing to ask about, so no request is sent.
    if (upgradeRequestElementList.isEmpty()) {
      return;
    }
    // All non-special releases go into one request, so every client version is checked in a single
    // round trip.
    ClientUpgradeRequestElement clientUpgradeRequestElement =
        new ClientUpgradeRequestElement();
    clientUpgradeRequestElement
        .setUpgradeRequestElementList(upgradeRequestElementList);

    ResponseStatusCodeAndXml responseStatusCodeAndXml = getLatestVersionOfClientsToDownload(
        clientUpgradeRequestElement );
    // The same rule applies as for the special release. Other non-200 codes reach the download
    // step with null XML and do nothing there.
    if (responseStatusCodeAndXml == null
        || responseStatusCodeAndXml.getStatusCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
      this.logger.debug("response for clients is null");
      return;
    }
    this.logger.debug("responseStatusCodeAndXml.getStatusCode()"
        + responseStatusCodeAndXml.getStatusCode());
    downloadBlusyncClientOneByOne(oldReleaseList, responseStatusCodeAndXml);

  }

  /**
   * Builds a fresh Release for the first stored row whose product family and minor group both
   * equal the server element's. The id, family, group and status come from the stored row; the
   * version and download link come from the element; the timestamp is the current time. No match
   * gives null. equals is called on the stored values, so they must be non-null.
   */
  private Release getReleaseDetailsFromOLdReleaseList(List<Release> oldReleaseList,
      UpgradeRequestElement element) {
    Release newRelease = new Release();
    for (Release release : oldReleaseList) {
      if (release.getProductFamily().equals(element.getProductFamily())
          && release.getProductMinorGroup().equals(element.getProductMinorGroup())) {
        newRelease.setReleaseId(release.getReleaseId());
        newRelease.setLastModifiedTimestamp(System.currentTimeMillis());
        newRelease.setProductFamily(release.getProductFamily());
        newRelease.setProductMinorGroup(release.getProductMinorGroup());
        newRelease.setProductVersion(element.getCurrentVersion());
        newRelease.setDownloadLink(element.getDownloadLink());
        newRelease.setStatus(release.getStatus());
        return newRelease;
      }
    }
    return null;
  }

  /**
   * Returns the release whose family equals the hard-coded special family, keeping the last one if
   * several match. Every other release is appended to the caller's list with its version, family
   * and minor group. For example, stored releases [special v1, A/x v2, B/y v3] return the special
   * release and leave two elements in the list.
   */
  private Release formUpgradeElementListForReleaseElement(List<Release> oldReleaseList,
      List<UpgradeRequestElement> upgradeRequestElementList) {
    Release oldParaCloudRelease = null;
    for (Release release : oldReleaseList) {
      // remove paracloud release
      if (release.getProductFamily().equals("Paracloud")) {

        oldParaCloudRelease = release;
        continue;

      }
      UpgradeRequestElement upgradeRequestElement = new UpgradeRequestElement();
      upgradeRequestElement.setCurrentVersion(release.getProductVersion());
      upgradeRequestElement.setProductFamily(release.getProductFamily());
      upgradeRequestElement.setProductMinorGroup(release.getProductMinorGroup());
      upgradeRequestElementList.add(upgradeRequestElement);
    }
    return oldParaCloudRelease;
  }

  /**
   * POSTs the XML built from the release to the configured API base URL plus the upgrade path,
   * then hands the connection to parseResponseAndReturnXML. A null request body, a malformed URL,
   * a rejected method or a failure while writing the body returns null. Other I/O errors while
   * opening the connection are only logged and fall through to response parsing.
   */
  @SuppressWarnings("resource")
  private ResponseStatusCodeAndXml getLatestParacloudVersionToDownload(Release release)
      throws IOException {

    StringBuilder upgradeResponseXml = new StringBuilder();
    StringBuilder urlWithParams =
        new StringBuilder(PCHelperConstant.getPropertyFileValueZallaviaApiUrl())
            .append("/upgrade/paracloud");
    String upgradeRequestXml = createUpgradeRequestBody(release);

    if (upgradeRequestXml == null) {
      this.logger.debug("request xml null");
      return null;
    }
    this.logger.debug(upgradeRequestXml);

    HttpsURLConnection conn = null;

    try {
      URL url = new URL(urlWithParams.toString());
      conn = (HttpsURLConnection) url.openConnection();
      conn.setDoInput(true);
      // getOutputStream refuses to send a body unless output is enabled first.
      conn.setDoOutput(true);
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Content-Type", "application/xml");
      // The body is written before the status is requested, and reading the status later completes
      // the exchange. The writer uses the platform default charset for the XML.
      try (OutputStreamWriter outputStreamWriter =
          new OutputStreamWriter(conn.getOutputStream())) {
        outputStreamWriter.write(upgradeRequestXml);
        outputStreamWriter.flush();
        outputStreamWriter.close();
      } catch (IOException e) {
        this.logger.debug(IO_EXCEPTION , e);
        this.logger.error(IO_EXCEPTION + e.getMessage());
        return null;
      }
    } catch (MalformedURLException ex) {
      this.logger.debug("Exception", ex);
      this.logger.error("MalformedURLException  " + ex.getMessage());
      return null;
    } catch (ProtocolException ex) {
      this.logger.debug("Exception", ex);
      this.logger.error("ProtocolException  " + ex.getMessage());
      return null;
    } catch (IOException ex) {
      this.logger.debug("Exception", ex);
      this.logger.error(IO_EXCEPTION + ex.getMessage());
    }

    // upgradeResponseXml is still empty here; the parser appends the body lines to it and stores
    // the result in this fresh holder.
    ResponseStatusCodeAndXml responseStatusCodeAndXml =
        new ResponseStatusCodeAndXml();
    return parseResponseAndReturnXML(upgradeResponseXml,
        responseStatusCodeAndXml, conn);
  }

  /**
   * Same flow as the special-release request, but it posts the marshalled batch to the client
   * upgrade path. Here a malformed URL or a protocol error returns null without an error-level
   * log.
   */
  @SuppressWarnings("resource")
  private ResponseStatusCodeAndXml getLatestVersionOfClientsToDownload(
      ClientUpgradeRequestElement clientUpgradeRequestElement) throws IOException {
    StringBuilder upgradeResponseXml = new StringBuilder();
    StringBuilder urlWithParams =
        new StringBuilder(PCHelperConstant.getPropertyFileValueZallaviaApiUrl())
            .append("/upgrade/blusync");
    String upgradeRequestXml =
        JaxBSerializerHelper
            .marshallClientUpgradeRequestElement(clientUpgradeRequestElement);

    // A null serialization result sends nothing, and the caller treats the null like a failed
    // response.
    if (upgradeRequestXml == null)
      return null;

    HttpsURLConnection conn = null;

    try {
      URL url = new URL(urlWithParams.toString());
      conn = (HttpsURLConnection) url.openConnection();
      conn.setDoInput(true);
      conn.setDoOutput(true);
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Content-Type", "application/xml");
      try (OutputStreamWriter outputStreamWriter =
          new OutputStreamWriter(conn.getOutputStream())) {
        outputStreamWriter.write(upgradeRequestXml);
        outputStreamWriter.flush();
        outputStreamWriter.close();
      } catch (IOException e) {
        this.logger.debug("IOException  " + e);
        this.logger.error("IOException  " + e.getMessage());
        return null;
      }
    } catch (MalformedURLException | ProtocolException ex) {
      this.logger.debug("Exception", ex);
      return null;
    } catch (IOException ex) {
      this.logger.debug("Exception", ex);
    }
    ResponseStatusCodeAndXml responseStatusCodeAndXml =
        new ResponseStatusCodeAndXml();
    return parseResponseAndReturnXML(upgradeResponseXml,
        responseStatusCodeAndXml, conn);

  }

  /**
   * Fetches downloadUrl over HTTPS with the default GET into downloadPath. It returns true only
   * after the file is fully copied and moved into place. Any caught failure is logged and yields
   * false.
   */
  @SuppressWarnings("resource")
  private boolean downloadFileToPath(String downloadPath, String downloadUrl) {
    HttpsURLConnection conn = null;
    boolean success = false;
    try {
      URL url = new URL(downloadUrl);
      conn = (HttpsURLConnection) url.openConnection();
      conn.setDoInput(true);
    } catch (MalformedURLException e1) {
      this.logger.debug("MalformedURLException", e1);
      return false;

    } catch (IOException e1) {
      this.logger.debug(IO_EXCEPTION, e1);
      return false;
    }
    try {
      // downloaded beside the file, which is replaced only when the whole download has arrived
      File file = new File(downloadPath + ".part");
      // If the directories still don't exist after mkdirs, createNewFile below throws and the
      // method returns false.
      new File(file.getParent()).mkdirs();
      // A leftover partial file from an earlier failed run is removed so the copy starts from an
      // empty file. If it can't be deleted, the download is abandoned.
      if (file.exists()) {
        boolean deleted = file.delete();
        if (!deleted)
          throw new IOException("couldnt delete file");
      }
      boolean created = file.createNewFile();
      if (!created)
        throw new IOException("couldnt create file");

      try (InputStream inputStream = conn.getInputStream();
          FileOutputStream fileOutputStream = new FileOutputStream(file)) {

        IOUtils.copy(inputStream, fileOutputStream);
        // The output is closed before the move so all bytes are written and the handle is released
        // before the file is renamed.
        fileOutputStream.close();
        // REPLACE_EXISTING overwrites the previous download at the final path, such as the install
        // script from an earlier run.
        Files.move(file.toPath(), Paths.get(downloadPath), StandardCopyOption.REPLACE_EXISTING);
        success = true;

      } catch (IOException e) {
        this.logger.debug(IO_EXCEPTION, e);
        this.logger.error(IO_EXCEPTION + e.getMessage());
      }
    } catch (IOException e) {
      this.logger.debug(IO_EXCEPTION, e);
    }
    return success;
  }

  /**
   * Records the status code and reads the body only for status 200; any other code returns the
   * holder with no XML. Lines are appended without separators, so a multi-line document becomes
   * one line: lines "<a>" and "</a>" give "<a></a>".
   */
  private ResponseStatusCodeAndXml parseResponseAndReturnXML(
      StringBuilder upgradeResponseXml, ResponseStatusCodeAndXml responseStatusCodeAndXml,
      HttpURLConnection conn) {
    // get response
    try {
      int responseCode = conn.getResponseCode();
      responseStatusCodeAndXml.setStatusCode(responseCode);
      if (responseCode != HttpURLConnection.HTTP_OK) {
        return responseStatusCodeAndXml;
      }
      // The reader decodes with the platform default charset.
      try (BufferedReader buff = new BufferedReader(new InputStreamReader(conn.getInputStream()));) {

        String inline;
        inline = buff.readLine();
        while (inline != null) {
          upgradeResponseXml.append(inline);
          inline = buff.readLine();
        }
        responseStatusCodeAndXml.setXmlResponse(upgradeResponseXml.toString());

      } catch (IOException e) {
        this.logger.debug(IO_EXCEPTION + e);
        this.logger.error(IO_EXCEPTION + e.getMessage());
      }
    } catch (IOException e1) {
      this.logger.debug("Exception", e1);
    }
    return responseStatusCodeAndXml;
  }

  /**
   * For each element the server returned, finds the matching stored release by family and minor
   * group and downloads the element's link. The new release record is saved only if the download
   * succeeded, so a failed download leaves the stored version as it was. Elements with no stored
   * match are skipped.
   */
  private void downloadBlusyncClientOneByOne(List<Release> oldReleaseList,
      ResponseStatusCodeAndXml responseStatusCodeAndXml) {
    if (responseStatusCodeAndXml.getXmlResponse() != null) {
      ClientUpgradeRequestElement serverResponseForClientUpgradeRequestElement =
          JaxBSerializerHelper
              .unMarshallClientUpgradeRequestElement(responseStatusCodeAndXml.getXmlResponse());
      // A body that doesn't unmarshal ends the step without downloading anything.
      if (serverResponseForClientUpgradeRequestElement == null)
        return;

      for (UpgradeRequestElement element : serverResponseForClientUpgradeRequestElement
          .getUpgradeRequestElementList()) {
        // get new release element from old release details
        Release newRelease =
            getReleaseDetailsFromOLdReleaseList(oldReleaseList, element);
        if (newRelease == null) {
          this.logger.debug("null");
          continue;
        }
        // download file
        boolean isDownloaded =
            downloadFileToPath(
                PCHelperConstant.getPropertyFileValueClientDownloadPath()
                    + element.getProductMinorGroup(), element.getDownloadLink());

        if (isDownloaded) {
          // update the newRelease
          upgradeService.updateReleaseDetail(newRelease);
        }
      }
    }
  }

  /**
   * Only the version comes from the record. Family and minor group are fixed strings, so the
   * server always sees the special family and group "None", whatever the stored values are.
   */
  private String createUpgradeRequestBody(Release release) throws IOException {
    if (release == null)
      return null;

    UpgradeRequestElement upgradeRequestElement = new UpgradeRequestElement();
    upgradeRequestElement.setCurrentVersion(release.getProductVersion());
    upgradeRequestElement.setProductFamily("Paracloud");
    upgradeRequestElement.setProductMinorGroup("None");
    return JaxBSerializerHelper
        .marshallUpgradeRequestElement(upgradeRequestElement);

  }
}
