/*
 * Transfers one file by handing it to the media manager's addItemFromFile while holding write
 * locks on source and target, taken in path order. CopyTask uses it for single-file moves whose
 * source and target share a mount point name, and it counts 1 toward progress.
 */
package de.lanteno.media.components.index;

import de.lanteno.content.IoSource;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;

import java.io.File;
import java.util.concurrent.locks.Lock;

class CopyFileOperation extends TransferOperation {

    private final File file;
    private final RegularFile target;
    final FileTransfer fileTransfer;

    CopyFileOperation(FileTransfer fileTransfer, File source, RegularFile target) {
        super(fileTransfer);
        this.fileTransfer = fileTransfer;
        this.file = source;
        this.target = target;
    }

    @Override
    public void run() {
        Lock sourceLock = fileTransfer.locks.lockFor(file).writeLock();
        File targetFile = FileUtils.fromContent((IoSource) target);
        Lock targetLock = fileTransfer.locks.lockFor(targetFile).writeLock();
        lockInPathOrder(file, sourceLock, targetFile, targetLock);
        try {
            fileTransfer.pathProvider.addItemFromFile(file, target);
        } finally {
            sourceLock.unlock();
            targetLock.unlock();
        }
    }
}
