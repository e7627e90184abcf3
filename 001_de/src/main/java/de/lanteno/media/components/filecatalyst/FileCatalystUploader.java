/*
 * Uploads each item through a FileCatalyst client taken from the connection and blocks the calling
 * thread until the library reports the transfer finished, cancelled or failed. transferItem starts
 * the upload, registers this object as an observer of the returned TransferHook and waits on this
 * object's monitor. The hook calls update, which forwards progress, turns an interrupt of the
 * waiting thread into a cancellation, and wakes the waiter once the transfer ends. A transfer
 * error reaches the caller as an IOException.
 */
package de.lanteno.media.components.filecatalyst;

import de.lanteno.content.FsNode;
import de.lanteno.content.FsPath;
import de.lanteno.file.FileUtils;
import de.lanteno.media.components.endpoint.AbstractUploadTask;
import de.lanteno.media.components.endpoint.Connection;
import de.lanteno.media.components.endpoint.UploadItem;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unlimited.fc.client.api.FCClient;
import unlimited.fc.client.api.TransferHook;

public class FileCatalystUploader extends AbstractUploadTask implements Observer {
    private static final Logger logger = LoggerFactory.getLogger(FileCatalystUploader.class);

    private FCClient client;
    private TransferHook transferHook;
    /**
     * Stored so that update can check the uploading thread's interrupt status whichever thread
     * calls it.
     */
    private volatile Thread uploadThread;

    protected FileCatalystUploader(List<UploadItem> items, Connection connection, FsPath destFolderPath, Map<String, Object> settings) {
        super(items, connection, destFolderPath, settings);
        // The connection must be a FileCatalystConnection; its client is kept for the uploader's
        // whole life.
        this.client = ((FileCatalystConnection)connection).getClient();
    }

    @Override
    protected void beforeTransfer() {
        // nothing to do
    }

    @Override
    @SneakyThrows
    protected void transferItem(UploadItem uploadItem, FsPath effectiveDestination) {
        // The item must be an FsNode that FileUtils can map to a local File.
        File sourceFile = FileUtils.fromResource((FsNode) uploadItem.getItem());
        uploadThread = Thread.currentThread();
        transferHook = client.upload(sourceFile, effectiveDestination.toString());
        transferHook.addObserver(this);
        try {
            // block until update() reports the end of the transfer
            synchronized (this) {
                // An interrupt cancels the upload, and execution continues to the error check below.
                while (!transferHook.isTransferComplete() && !transferHook.isTransferCancelled() && !transferHook.isTransferError()) {
                    this.wait();
                }
            }
        } catch (InterruptedException e) {
            logger.debug("Upload of item {} interrupted", uploadItem.getItem(), e);
            cancelled.setValue(true);
            transferHook.setCancelled();
            // The interrupt flag is set again so callers further up still see the interruption
            // after this method returns normally.
            Thread.currentThread().interrupt();
        }
        // A completed or cancelled transfer returns normally; only the error state throws.
        if (transferHook.isTransferError()) {
            throw new IOException(transferHook.getErrorMessage());
        }
    }

    @Override
    protected void afterTransfer() {
        // no op
    }

    @Override
    public void update(Observable o, Object arg) {
        // check whether a cancellation was requested
        Thread waiting = uploadThread;
        if (waiting != null && waiting.isInterrupted()) {
            cancelled.setValue(true);
            // ask the library to stop this upload
            transferHook.setCancelled();
        }
        if (!transferHook.isTransferComplete() && !transferHook.isTransferCancelled() && !transferHook.isTransferError()) {
            // Progress is reported only while the transfer is still running and the status code is
            // 4; other running updates report nothing.
            if (transferHook.getStatusCode() == 4) {
                notifyBytesTransferred(transferHook.getBytesSoFarCurrentFile());
            }
        } else {
            // Holding this monitor is required by notifyAll and matches the object that
            // transferItem waits on.
            synchronized (this) {
                notifyAll();
            }
        }
    }
}
