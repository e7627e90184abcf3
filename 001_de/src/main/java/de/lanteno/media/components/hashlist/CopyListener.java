package de.lanteno.media.components.hashlist;

import com.google.common.base.Stopwatch;

import de.lanteno.content.ByteSink;
import de.lanteno.content.ByteSource;
import de.lanteno.content.CopyJob;
import de.lanteno.content.FsPath;
import de.lanteno.content.HashingInputStream;
import de.lanteno.content.RegularFile;
import de.lanteno.content.TransferAdapter;
import de.lanteno.file.FileUtils;
import de.lanteno.logging.LogFormatter;
import de.lanteno.media.components.FileTimestampUtils;
import de.lanteno.media.components.activity.ActivityEvents;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Hears one file copy of an {@link ItemTransferVisitor}: times the copy apart from the hashing,
 * posts the visitor's progress, and with verify on hashes the part of the target already written
 * while the copy runs and the rest at its end. The source timestamps go to the target, so a later
 * run finds it unchanged. I/O errors are kept in the error reference, not thrown.
 */
class CopyListener extends TransferAdapter {

    private static final long PROGRESS_INTERVAL_NANOS = 250_000_000L;

    private final ItemTransferVisitor visitor;
    private final Stopwatch copyTime;
    private final RegularFile source;
    private final AtomicReference<IOException> transferError;
    private final Stopwatch hashTime;
    private final AtomicLong bytesCopied;
    private final RegularFile target;
    private final AtomicReference<HashingInputStream> hashStream;
    private final int bufferSize;
    private final AtomicLong hashedBytesSize;
    private final FsPath targetPath;
    private long hashed = 0;
    private long lastProgress = 0;

    CopyListener(ItemTransferVisitor visitor, Stopwatch copyTime, RegularFile source,
                 AtomicReference<IOException> transferError, Stopwatch hashTime, AtomicLong bytesCopied,
                 RegularFile target, AtomicReference<HashingInputStream> hashStream, int bufferSize,
                 AtomicLong hashedBytesSize, FsPath targetPath) {
        this.visitor = visitor;
        this.copyTime = copyTime;
        this.source = source;
        this.transferError = transferError;
        this.hashTime = hashTime;
        this.bytesCopied = bytesCopied;
        this.target = target;
        this.hashStream = hashStream;
        this.bufferSize = bufferSize;
        this.hashedBytesSize = hashedBytesSize;
        this.targetPath = targetPath;
    }

    @Override
    public void transferStarted(ByteSource from, ByteSink to) {
        ItemTransferVisitor.logger.debug("Starting transfer of {} to {}", LogFormatter.describe(source), targetPath);
        copyTime.start();
    }

    @Override
    public void onProgress(ByteSource from, ByteSink to, long count) {
        copyTime.stop();
        bytesCopied.set(count);
        long now = System.nanoTime();
        if (now - lastProgress > PROGRESS_INTERVAL_NANOS) {
            lastProgress = now;
            visitor.eventBus.post(ActivityEvents.progress(visitor.currentProgress.get().getId(), visitor.percentComplete(count)));
        }
        // Whole buffers that lie at least one buffer behind the written end are hashed, once a
        // large part is written and not yet hashed.
        if (transferError.get() == null && visitor.settings.isVerify() && count - hashed >= ItemTransferVisitor.LARGE_FILE_THRESHOLD) {
            hashUpTo(count - bufferSize);
        }
        copyTime.start();
    }

    @Override
    public void transferFinished(ByteSource from, CopyJob transfer) {
        copyTime.stop();
        hashedBytesSize.set(bytesCopied.get());
        if (!target.exists()) {
            transferError.set(new IOException("Target item " + LogFormatter.describe(target.getPath()) + " does not exist, "
                    + LogFormatter.describe(source.getPath()) + " was not transferred."));
            return;
        }
        FileTimestampUtils.copyFileTimestamps(FileUtils.fromContent(source), FileUtils.fromContent(target));
        if (transferError.get() == null && visitor.settings.isVerify()) {
            hashUpTo(Long.MAX_VALUE);
        }
    }

    private void hashUpTo(long end) {
        hashTime.start();
        try {
            if (hashStream.get() == null) {
                hashStream.set(new HashingInputStream(target.openStream()));
            }
            byte[] buffer = new byte[bufferSize];
            while (hashed + bufferSize <= end || end == Long.MAX_VALUE) {
                int n = hashStream.get().read(buffer);
                if (n < 0) {
                    break;
                }
                hashed += n;
            }
        } catch (IOException e) {
            transferError.set(new IOException("Cannot compute hash for target item " + LogFormatter.describe(target.getPath()), e));
        } finally {
            hashTime.stop();
        }
    }
}
