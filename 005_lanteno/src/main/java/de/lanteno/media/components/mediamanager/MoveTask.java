/*
 * Copies one media item to a target by planning and then running a copy while holding a read lock
 * on the source file and a write lock on the target. After the copy the target is registered in
 * the store. When move is set, metadata is also copied and the source file is deleted. File times
 * read from a regular source file are written back to the target in a finally block, so they are
 * restored even when the copy fails.
 */
package de.lanteno.media.components.mediamanager;

import de.lanteno.media.components.FileTimeInfo;
import de.lanteno.media.components.FileTimes;
import de.lanteno.resource.Content;
import de.lanteno.resource.CopyListener;
import de.lanteno.media.components.mediamanager.CopyPlanner;
import de.lanteno.resource.MediaItem;
import de.lanteno.resource.PlannedCopy;
import de.lanteno.resource.filevolume.FileResources;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.Lock;

import lombok.SneakyThrows;

class MoveTask extends CacheTask {

    private final MediaItem source;

    private final MediaItem target;

    private final boolean move;

    final TaskContext owner;

    MoveTask(TaskContext owner, MediaItem source, MediaItem target, boolean move) {

        super(owner);

        this.owner = owner;
        this.source = source;
        this.target = target;
        this.move = move;
    }

    public boolean isMove() {
        return move;
    }

    @Override
    public long getWeight() {
        // The weight is the source size, so large files outweigh the base weight of 1 that other
        // tasks use.
        return source.getSize();
    }

    @Override
    public void execute() {
        // Runs without a progress listener; callers that want progress call performMove directly.
        performMove(null);
    }

    @SneakyThrows
    public void performMove(final CopyListener listener) {

        final File s = FileResources.toFile((Content) source);

        final Lock sLock = owner.lockManager.getLock(s).readLock();

        final File t = FileResources.toFile((Content) target);

        final Lock tLock = owner.lockManager.getLock(t).writeLock();

        final CopyPlanner copyPlanner = owner.store.createCopier(source, target);

        if (listener != null) {
            copyPlanner.setListener(listener);
        }

        // Planning happens before any lock is taken, so only the plan's execution runs under the
        // locks.
        final PlannedCopy planned = copyPlanner.plan();

        // Locks are always taken in path order so that opposite moves cannot deadlock.
        final Lock firstLock = s.compareTo(t) <= 0 ? sLock : tLock;
        final Lock secondLock = firstLock == sLock ? tLock : sLock;
        firstLock.lock();
        secondLock.lock();

        try {

            final FileTimeInfo metadataBackup = s.isFile() ? FileTimes.read(s) : null;
            try {
                // perform actual planned operations on the filesystem
                planned.execute();

                // The target is looked up by its file after the copy, so the store holds the item
                // as it now exists on disk.
                owner.store.addItem(owner.store.findItem(t));

                if (move) {

                    // copy metadata from source to target
                    owner.metadataService.copyMetadata((Content) source, (Content) target);

                    owner.logger.debug("deleting {}", source);
                    // A failed delete only logs a warning, and the source stays in the store; the
                    // store entry is removed only when the file is really gone.
                    if (!s.delete()) {
                        owner.logger.warn("Cannot delete move source {}", source);
                    } else {
                        owner.store.removeItem(owner.store.getItem(s));
                    }
                }
            } catch (Exception e) {
                // The cause is classified from what is on disk afterwards. If the target is
                // missing, target creation failed. If this is a move and the source still exists,
                // source deletion failed. For example, a move that threw after the target was
                // created and the source was deleted ends in the metadata message.
                if (!t.exists()) {
                    throw new IOException("Could not create target file", e);
                } else if (move && s.exists()) {
                    throw new IOException("Could not delete source file for move operation", e);
                }
                throw new IOException("Error moving metadata", e);
            } finally {
                if (metadataBackup != null) {
                    FileTimes.apply(t, metadataBackup.getCreationTime(), metadataBackup.getLastModifiedTime(),
                        metadataBackup.getLastAccessTime());
                }
            }
        } finally {
            // Both locks are released here however the copy ended; unlock order does not matter
            // because neither lock is taken again.
            sLock.unlock();
            tLock.unlock();
        }
    }
}
