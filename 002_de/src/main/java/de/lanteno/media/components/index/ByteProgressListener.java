/*
 * Turns one running file copy's byte count into whole-transfer progress for a CopyTask. It writes
 * the running total into the one-element array it shares with the task.
 */
package de.lanteno.media.components.index;

import de.lanteno.media.components.activity.ActivityDescriptor;
import de.lanteno.media.components.activity.ActivityEventFactory;
import de.lanteno.vfs.CopyProgressAdapter;
import de.lanteno.vfs.FileSource;
import de.lanteno.vfs.FileTarget;

class ByteProgressListener extends CopyProgressAdapter {

    long lastReported = 0;
    final long[] written;
    final long offset;
    final ActivityDescriptor activityDescriptor;
    final long totalSize;
    final CopyTask copyTask;

    ByteProgressListener(CopyTask copyTask, long[] written, long offset, ActivityDescriptor activityDescriptor,
            long totalSize) {
        this.copyTask = copyTask;
        this.written = written;
        this.offset = offset;
        this.activityDescriptor = activityDescriptor;
        this.totalSize = totalSize;
        this.lastReported = this.written[0];
    }

    @Override
    public void bytesCopied(FileSource source, FileTarget target, long bytes) {
        // The count is assigned on top of offset, not summed, so bytes is used as this file's
        // total so far.
        written[0] = offset + bytes;
        // With offset 0, 1,000,001 bytes publishes an event and 1,000,000 does not.
        if ((written[0] - lastReported) > (1000 * 1000)) {
            lastReported = written[0];
            copyTask.fileTransfer.recents.publish(ActivityEventFactory.progress(activityDescriptor,
                    (double) 100 * written[0] / totalSize));
        }
    }
}
