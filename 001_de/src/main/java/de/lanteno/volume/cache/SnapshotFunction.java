/*
 * Guava function that turns a scanned entry into a Snapshot. Function.apply declares no checked
 * exceptions, so an IOException from reading the timestamp travels wrapped in ResourceException
 * until FolderTracker unwraps it.
 */
package de.lanteno.volume.cache;

import com.google.common.base.Function;

import de.lanteno.content.FsNode;
import de.lanteno.content.ResourceException;

import java.io.IOException;

class SnapshotFunction implements Function<FsNode, Snapshot> {
    final FolderTracker tracker;

    SnapshotFunction(FolderTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public Snapshot apply(FsNode f) {
        try {
            return new Snapshot(f);
        } catch (Exception e) {
            // Reading the timestamp may throw IOException without declaring it.
            if (!(e instanceof IOException)) {
                throw e;
            }
            throw new ResourceException((IOException) e);
        }
    }
}
