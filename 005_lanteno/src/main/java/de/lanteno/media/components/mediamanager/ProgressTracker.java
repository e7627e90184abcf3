/*
 * Turns byte positions reported during a copy into percentage progress events sent to the owning
 * Transfer's listener. The running total is written to a one-element array shared with the caller,
 * and baseOffset lets several sequential copies add up to one total against totalBytes.
 */
package de.lanteno.media.components.mediamanager;

import de.lanteno.media.components.progress.ProgressEvent;
import de.lanteno.media.components.progress.ProgressHandle;
import de.lanteno.resource.ByteSource;
import de.lanteno.resource.CopyDestination;
import de.lanteno.resource.CopyListenerAdapter;

class ProgressTracker extends CopyListenerAdapter {

    final long totalBytes;

    final Transfer owner;

    long lastReported;

    final long[] transferred;

    final long baseOffset;

    final ProgressHandle listener;

    ProgressTracker(final Transfer owner, final long[] transferred, final long baseOffset,
        final ProgressHandle listener, final long totalBytes) {
        this.transferred = transferred;
        this.baseOffset = baseOffset;
        this.listener = listener;
        this.totalBytes = totalBytes;
        this.owner = owner;

        // Starting from the current shared total keeps the first event from firing right away when
        // earlier copies already advanced it.
        lastReported = transferred[0];
    }

    @Override
    public void bytesCopied(final ByteSource source, final CopyDestination destination, final long position) {
        transferred[0] = baseOffset + position;

        // An event is sent only after more than 1,000,000 bytes since the last one. For example,
        // with baseOffset 0, position 2,500,000 and totalBytes 4,000,000, the event reports 62.5
        // percent.
        if (transferred[0] - lastReported > 1_000_000) { // 1 MB
            lastReported = transferred[0];
            owner.owner.listener.onProgress(ProgressEvent.of(listener.getId(), 100.0D * transferred[0] / totalBytes));
        }
    }
}
