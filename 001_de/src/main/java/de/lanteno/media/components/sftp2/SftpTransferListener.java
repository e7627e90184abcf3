/*
 * Progress callback for SFTP uploads that forwards sshj's per-file byte counts to the task.
 */
package de.lanteno.media.components.sftp2;

import net.schmizz.sshj.common.StreamCopier.Listener;
import net.schmizz.sshj.xfer.TransferListener;

class SftpTransferListener implements TransferListener {

  final SftpUploadTask task;

  SftpTransferListener(SftpUploadTask task) {
    this.task = task;
  }

  @Override
  public TransferListener directory(String name) {
    return null;
  }

  @Override
  public Listener file(String name, long size) {
    return byteCount -> {
      // On an interrupted thread the task is marked cancelled and its SFTP client is closed, and
      // the byte count is still reported afterwards.
      if (Thread.currentThread().isInterrupted()) {
        task.cancelled.setValue(true);
        task.sftp.close();
      }
      task.notifyBytesTransferred(byteCount);
    };
  }
}
