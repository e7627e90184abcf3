/*
 * Records how a seekable channel is read. Each read is added to the current block, and each seek
 * closes that block into a BlockRecord and starts a new block at the seek target. Wrapping
 * channels call recordRead and startBlock as they forward calls. close() stores the last block,
 * reads the channel size, logs a summary with transfer rate, and writes the AccessRecord as
 * pretty-printed JSON when a target is set. toRecord and getOpenDuration work only after close.
 */
package de.lanteno.recording;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.lanteno.io.CopyDestination;
import de.lanteno.io.AccessOption;
import de.lanteno.io.ByteSize;

import java.io.Closeable;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.channels.SeekableByteChannel;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

@Slf4j
class ReadRecorder implements Closeable {

    private final SeekableByteChannel channel;
    protected final CopyDestination target;
    private final Stopwatch stopwatch;

    /**
     * Start offset of the block being collected; the first block starts at 0 whether or not a seek
     * happened.
     */
    private long blockStart = 0L;
    /**
     * Byte counts per read in the current block; copied into an immutable list whenever the block
     * is closed.
     */
    private final List<Integer> blockReads = new ArrayList<>();
    private long readCount = 0L;
    private long totalBytes = 0L;

    /**
     * Copy-on-write list, so the copies taken in close and toRecord each iterate a fixed snapshot.
     */
    private final List<BlockRecord> blocks;

    /**
     * Volatile, so another thread calling toRecord or getOpenDuration sees the values close() set.
     */
    private volatile boolean closed = false;
    private volatile long size;

    ReadRecorder(SeekableByteChannel channel, CopyDestination target) {
        this.channel = channel;
        this.target = target;
        this.blocks = new CopyOnWriteArrayList<>();
        this.stopwatch = Stopwatch.createStarted();
    }

    AccessRecord toRecord() {
        // The record is rebuilt from the counters on each call, and the block list is copied into
        // it.
        Preconditions.checkState(closed, "Access record unavailable because recorder is not closed");
        return new AccessRecord(new ReadSummary(size, blocks.size(), readCount, totalBytes),
            ImmutableList.copyOf(blocks));
    }

    /**
     * A monotonic clock measure of how long this recorder was open.
     *
     * @return time span the recorder was open.
     */
    Duration getOpenDuration() {
        Preconditions.checkState(closed, "Open duration unavailable because recorder is not closed");
        return stopwatch.elapsed();
    }

    @Override
    @SneakyThrows
    public void close() {
        // A second close returns at once, so the final block, the log line and the JSON are
        // produced only once.
        if (closed) {
            return;
        }
        closed = true;
        stopwatch.stop();

        // The current block is always added, even with no reads, so a channel closed without any
        // seek yields one block starting at 0.
        blocks.add(new BlockRecord(blockStart, ImmutableList.copyOf(blockReads)));
        // The channel must still be open here; both wrappers close the recorder before they close
        // their channel.
        size = channel.size();

        AccessRecord record = new AccessRecord(new ReadSummary(size, blocks.size(), readCount, totalBytes),
            ImmutableList.copyOf(blocks));
        ReadSummary summary = record.getSummary();

        // The rate is megabytes (as ByteSize converts them) times 8 times 1000, divided by elapsed
        // milliseconds: 10 MB in 2000 ms gives 40.000 mbit/s. With 0 ms elapsed the double
        // division yields Infinity or NaN.
        log.info(
            "[{}] closed, blocks: [{}], bytesRead: [{}], reads: [{}], time: [{}], transferRate: [{}]",
            channel.getClass().getSimpleName(),
            summary.getBlockCount(),
            ByteSize.bestUnit(summary.getBytesRead()).format(summary.getBytesRead(), 2),
            summary.getReadCount(),
            stopwatch,
            String.format("%.3f mbit/s", ByteSize.MEGABYTES.fromBytes(summary.getBytesRead()) * 8.0 * 1000.0
                / stopwatch.elapsed(TimeUnit.MILLISECONDS)));

        // Without a target only the log line is written. The writer uses the platform default
        // charset and is closed by try-with-resources, and any IOException escapes undeclared
        // through @SneakyThrows.
        if (target != null) {
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            try (Writer writer = new OutputStreamWriter(target.openOutputStream(AccessOption.OVERWRITE))) {
                gson.toJson(record, writer);
            }
        }
    }

    /**
     * A negative result such as -1 at end of stream counts as one read but adds 0 bytes. The value
     * is returned unchanged so that callers can pass it straight on.
     */
    protected int recordRead(int bytes) {
        // count all reads as read attempts, even if they result in zero bytes read.
        int size = Math.max(0, bytes);
        this.blockReads.add(size);
        this.readCount++;
        this.totalBytes += size;
        return bytes;
    }

    protected long startBlock(long start) {
        // Closes the current block before moving on, so a seek before any read records an empty
        // block at the old start. Returning start lets callers nest this call inside the
        // delegate's position call.
        blocks.add(new BlockRecord(blockStart, ImmutableList.copyOf(blockReads)));
        blockReads.clear();
        blockStart = start;
        return start;
    }
}
