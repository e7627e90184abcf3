/*
 * Copies one file's content to a target through a CopyJob built by the media manager, and deletes
 * the source afterwards when deleteSource is set. The source is write-locked when it will be
 * deleted and only read-locked otherwise, while the target is always write-locked. getSize reports
 * the source's byte size for progress.
 */
package de.lanteno.media.components.index;

import de.lanteno.content.CopyBuilder;
import de.lanteno.content.CopyJob;
import de.lanteno.vfs.CopyProgressListener;
import de.lanteno.content.IoSource;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;

import java.io.File;
import java.util.concurrent.locks.Lock;

class MoveFileOperation extends TransferOperation {

    private final IoSource source;
    private final RegularFile target;
    private final boolean deleteSource;
    final FileTransfer fileTransfer;

    MoveFileOperation(FileTransfer fileTransfer, IoSource source, RegularFile target, boolean deleteSource) {
        super(fileTransfer);
        this.fileTransfer = fileTransfer;
        this.source = source;
        this.target = target;
        this.deleteSource = deleteSource;
    }

    public boolean isDeleteSource() {
        return deleteSource;
    }

    @Override
    public long getSize() {
        return source.getSize();
    }

    @Override
    public void run() {
        // Runs without progress reporting.
        copyFile(null);
    }

    public void copyFile(CopyProgressListener progress) {
        File sourceFile = FileUtils.fromContent(source);
        Lock sourceLock = deleteSource
                ? fileTransfer.locks.lockFor(sourceFile).writeLock()
                : fileTransfer.locks.lockFor(sourceFile).readLock();
        File targetFile = FileUtils.fromContent((IoSource) target);
        Lock targetLock = fileTransfer.locks.lockFor(targetFile).writeLock();

        // The job is built before any lock is taken; only its execution and what follows run under
        // the locks.
        CopyBuilder task = fileTransfer.pathProvider.createTask(source, target);
        if (progress != null) {
            task.setProgressListener(progress);
        }
        CopyJob copyOperation = task.build();
        // A read lock on the source (a write lock when it is deleted) and a write lock on the
        // target are held until the copy, its events and any deletion are done.
        sourceLock.lock();
        targetLock.lock();
        try {
            copyOperation.execute();
            // Paths under the target are announced only after the copy has finished.
            fileTransfer.pathProvider.publishPathEvents(fileTransfer.pathProvider.getPathsIn(targetFile));
            if (deleteSource) {
                fileTransfer.log.debug("deleting {}", source);
                // A failed delete only logs a warning: no removal events are sent, the source
                // stays, and the operation still completes normally.
                if (sourceFile.delete()) {
                    fileTransfer.pathProvider.publishPathRemovals(fileTransfer.pathProvider.getPathsIn(sourceFile));
                } else {
                    fileTransfer.log.warn("Cannot delete move source {}", source);
                }
            }
        } finally {
            sourceLock.unlock();
            targetLock.unlock();
        }
    }
}
