/*
 * Relays progress from a file-system copy to its FileSystemUploader: on each progress callback it
 * first turns a pending interrupt of the copying thread into the uploader's cancelled flag, then
 * passes the byte count on unchanged.
 */
package de.lanteno.media.components.endpoint.filesystem;

import de.lanteno.content.ByteSink;
import de.lanteno.content.ByteSource;
import de.lanteno.content.TransferAdapter;

class FileSystemCopyCallback extends TransferAdapter {
    final FileSystemUploader uploader;

    FileSystemCopyCallback(FileSystemUploader uploader) {
        this.uploader = uploader;
    }

    @Override
    public void onProgress(ByteSource source, ByteSink sink, long copiedBytes) {
        // while copying ask whether a cancellation was requested
        if (Thread.currentThread().isInterrupted()) {
            uploader.cancelled.setValue(true);
        }

        uploader.notifyBytesTransferred(copiedBytes);
    }
}
