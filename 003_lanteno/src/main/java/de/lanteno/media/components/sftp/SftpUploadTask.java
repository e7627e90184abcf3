/*
 * Uploads each item's local file to an SFTP destination using sshj's file transfer. The SFTP
 * client is taken from the connection at construction. applyGlobalConfiguration() creates the
 * transfer object and installs a progress listener, and uploadItem() then uses that transfer.
 * Configuration must therefore run before any item is uploaded.
 */
package de.lanteno.media.components.sftp;

import de.lanteno.content.FileObject;
import de.lanteno.content.Path2;
import de.lanteno.file.FileHelper;
import de.lanteno.media.components.upload.AbstractUploadTask;
import de.lanteno.media.components.upload.Connection;
import de.lanteno.media.components.upload.UploadItem;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import net.schmizz.sshj.common.StreamCopier;
import net.schmizz.sshj.sftp.SFTPClient;
import net.schmizz.sshj.xfer.FileSystemFile;
import net.schmizz.sshj.xfer.FileTransfer;
import net.schmizz.sshj.xfer.TransferListener;

public class SftpUploadTask extends AbstractUploadTask {

    private SFTPClient sftpClient;
    private FileTransfer transfer;

    protected SftpUploadTask(List<UploadItem> items,
            Connection connection,
            Path2 destination,
            Map<String, Object> options) {
        super(items, connection, destination, options);
        // Captured once; if the connection was not yet connected this is null.
        sftpClient = ((SftpConnection) connection).getSftpClient();
    }

    @Override
    protected void applyGlobalConfiguration() {
        transfer = sftpClient.getFileTransfer();
        transfer.setTransferListener(new TransferListener() {

            @Override
            public TransferListener directory(String name) {
                // No listener is supplied for directories.
                return null;
            }

            @Override
            public StreamCopier.Listener file(String name, final long size) {
                return new StreamCopier.Listener() {

                    @Override
                    public void reportProgress(long transferred)
                            throws IOException {
                        // An interrupted thread marks the task cancelled and closes the SFTP
                        // client. isInterrupted leaves the interrupt flag set.
                        if (Thread.currentThread().isInterrupted()) {
                            cancelled.setValue(true);
                            sftpClient.close();
                        }
                        // Progress is reported on every call with the running byte count, even
                        // after cancellation.
                        notifyBytesTransferred(transferred);
                    }
                };
            }
        });
    }

    @Override
    @SneakyThrows
    protected void uploadItem(UploadItem item, Path2 destination) {
        // Items must wrap content that FileHelper can resolve to a local file URL. Other items
        // throw IllegalArgumentException.
        FileSystemFile file = new FileSystemFile(FileHelper.contentToFile(item.getItem()));
        // The destination path's string form is used as the remote path.
        transfer.upload(file, destination.toString());
    }

    @Override
    protected void cleanUp() {
    }
}
