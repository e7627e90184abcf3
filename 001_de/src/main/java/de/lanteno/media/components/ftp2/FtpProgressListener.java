/*
 * Progress callback for FTP uploads: Commons Net calls it while storeFile copies data, and it
 * forwards the running byte total to the task.
 */
package de.lanteno.media.components.ftp2;

import java.io.IOException;

import org.apache.commons.net.io.CopyStreamAdapter;

class FtpProgressListener extends CopyStreamAdapter {

  final FtpUploadTask task;

  FtpProgressListener(FtpUploadTask task) {
    this.task = task;
  }

  @Override
  public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
    // An interrupted uploading thread marks the task cancelled and sends an FTP abort; a failed
    // abort is only logged, and progress is still reported.
    if (Thread.currentThread().isInterrupted()) {
      task.cancelled.setValue(true);
      try {
        if (!task.client.abort()) {
          throw new IOException();
        }
      } catch (IOException e) {
        FtpUploadTask.logger.debug("Failed to abort upload");
      }
    }
    task.notifyBytesTransferred(totalBytesTransferred);
  }
}
