/*
 * Hands one media item to the store's transfer while holding write locks on both the source and
 * the target files, taken in path order. The source is first passed to the context's consumer as a
 * one-element set, and then the store transfers the file to the target. File times read from a
 * regular source file are written back to the target in a finally block, so they are restored even
 * when the transfer throws.
 */
package de.lanteno.media.components.mediamanager;

import de.lanteno.media.components.FileTimeInfo;
import de.lanteno.media.components.FileTimes;
import de.lanteno.resource.Content;
import de.lanteno.resource.MediaItem;
import de.lanteno.resource.filevolume.FileResources;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.locks.Lock;

class TransferTask extends CacheTask {

    final TaskContext owner;

    private final MediaItem source;

    private final MediaItem target;

    TransferTask(TaskContext owner, final MediaItem source, final MediaItem target) {

        super(owner);

        this.owner = owner;
        this.source = source;
        this.target = target;
    }

    @Override
    public void execute() {

        // lock before metadata operation
        final File s = FileResources.toFile((Content) source);
        // The source is write-locked here, unlike MoveTask, which takes only a read lock on its
        // source.
        final Lock sLock = owner.lockManager.getLock(s).writeLock();

        final File t = FileResources.toFile((Content) target);
        final Lock tLock = owner.lockManager.getLock(t).writeLock();
        // Locks are always taken in path order so that opposite transfers cannot deadlock.
        final Lock firstLock = s.compareTo(t) <= 0 ? sLock : tLock;
        final Lock secondLock = firstLock == sLock ? tLock : sLock;
        firstLock.lock();
        secondLock.lock();
        try {

            // The times are read before the consumer and the transfer run, so they reflect the
            // source as it was before any change.
            final FileTimeInfo metadataBackup = s.isFile() ? FileTimes.read(s) : null;
            try {
                owner.consumer.accept(Collections.singleton(source));
                owner.store.transfer(s, target);
            } finally {

                if (metadataBackup != null) {
                    // The target file is derived again from the target item rather than reusing t;
                    // both come from the same call on the same item.
                    FileTimes.apply(FileResources.toFile((Content) target), metadataBackup.getCreationTime(),
                        metadataBackup.getLastModifiedTime(), metadataBackup.getLastAccessTime());
                }
            }
        } finally {
            // Both locks are released however the transfer ended.
            sLock.unlock();
            tLock.unlock();
        }
    }
}
