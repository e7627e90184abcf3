/*
 * Uploads each item over the FTPClient it shares with its FtpSession, overriding the
 * beforeTransfer, transferItem and afterTransfer hooks of AbstractUploadTask. Progress and
 * cancellation flow through an FtpProgressListener registered on that client.
 */
package de.lanteno.media.components.ftp2;

import de.lanteno.content.FsPath;
import de.lanteno.media.components.endpoint.AbstractUploadTask;
import de.lanteno.media.components.endpoint.Connection;
import de.lanteno.media.components.endpoint.UploadItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uploads media files to FTP server.
 *
 */
public class FtpUploadTask extends AbstractUploadTask {

  static final Logger logger = LoggerFactory.getLogger(FtpUploadTask.class);

  /**
   * Package-visible so FtpProgressListener can abort the running transfer.
   */
  FTPClient client;

  /**
   * Holds the current item's stream so afterTransfer can close it when transferItem stopped before
   * its own close.
   */
  private InputStream input = null;

  public FtpUploadTask(List<UploadItem> items, Connection session, FsPath dest, Map<String, Object> properties) {
    super(items, session, dest, properties);
    client = ((FtpSession) session).getClient();
  }

  @Override
  protected void beforeTransfer() {
    client.setCopyStreamListener(new FtpProgressListener(this));
  }

  @Override
  protected void transferItem(UploadItem item, FsPath dest) throws IOException {
    // Binary type is set for every item so the bytes are stored unchanged, without ASCII
    // line-ending conversion.
    if (!client.setFileType(FTP.BINARY_FILE_TYPE)) {
      throw new IOException("Failed to set transfer file type to binary");
    }
    input = item.getItem().openInputStream();
    // The directory is changed for each item, and the file is stored under the item's own name
    // inside dest.
    if (!client.changeWorkingDirectory(dest.toString())) {
      throw new IOException("Failed to change working directory to destination path " + dest);
    }
    if (!client.storeFile(item.getItem().getName(), input)) {
      throw new IOException("Failed to transfer item " + item);
    }
    input.close();
  }

  @Override
  protected void afterTransfer() {
    try {
      if (input != null) {
        input.close();
      }
    } catch (IOException e) {
      logger.debug("Failed to close input stream after upload");
    }
  }

}
