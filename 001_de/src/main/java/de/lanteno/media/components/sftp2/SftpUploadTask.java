/*
 * Uploads each item as a local file through sshj's file transfer on the session's SFTP client,
 * with an SftpTransferListener reporting progress and cancellation.
 */
package de.lanteno.media.components.sftp2;

import de.lanteno.content.FsNode;
import de.lanteno.content.FsPath;
import de.lanteno.file.FileUtils;
import de.lanteno.media.components.endpoint.AbstractUploadTask;
import de.lanteno.media.components.endpoint.Connection;
import de.lanteno.media.components.endpoint.UploadItem;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import net.schmizz.sshj.sftp.SFTPClient;
import net.schmizz.sshj.xfer.FileSystemFile;
import net.schmizz.sshj.xfer.FileTransfer;
import net.schmizz.sshj.xfer.LocalSourceFile;

public class SftpUploadTask extends AbstractUploadTask {

  /**
   * Read from the session when the task is built, so the session must already be connected; the
   * field is package-visible so the listener can close it.
   */
  SFTPClient sftp;
  private FileTransfer transfer;

  protected SftpUploadTask(List<UploadItem> items, Connection session, FsPath dest, Map<String, Object> properties) {
    super(items, session, dest, properties);
    sftp = ((SftpSession) session).getSftpClient();
  }

  @Override
  protected void beforeTransfer() {
    transfer = sftp.getFileTransfer();
    transfer.setTransferListener(new SftpTransferListener(this));
  }

  @Override
  protected void transferItem(UploadItem item, FsPath dest) throws IOException {
    // The item must be an FsNode that FileUtils can map to a local file, since FileSystemFile
    // wraps a path on the local file system.
    LocalSourceFile file = new FileSystemFile(FileUtils.fromResource((FsNode) item.getItem()));
    transfer.upload(file, dest.toString());
  }

  @Override
  protected void afterTransfer() {
  }

}
