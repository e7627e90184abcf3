/*
 * Tracks how a seekable channel is read. Each position change seals the current block and opens a
 * new one at the target offset, and each read adds its size to the open block and to the running
 * totals. close() seals the last block, captures the channel size and logs a summary with the
 * transfer rate. When a sink is set, it also writes the record as pretty-printed JSON. toRecord()
 * and openDuration() are valid only after close(); the stopwatch runs from construction until
 * close.
 */
package de.lanteno.recording;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.lanteno.content.ByteUnit;
import de.lanteno.content.OutputSink;

import java.io.Closeable;
import java.io.OutputStreamWriter;
import java.nio.channels.SeekableByteChannel;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AccessRecorder implements Closeable {

    private static final Logger LOG = LoggerFactory.getLogger(AccessRecorder.class);

    private final SeekableByteChannel channel;
    protected final OutputSink sink;
    private final Stopwatch timer;
    /**
     * Offset of the block being filled; it starts at 0, so reads made before any seek form the
     * first block.
     */
    private long blockStart = 0;
    private final List<Integer> blockReads = new ArrayList<>();
    private long readCount = 0;
    private long bytesRead = 0;
    private final List<AccessRecord.Block> blocks;
    /**
     * Set once in close(); being volatile, the state checks in toRecord and openDuration see that
     * write even when another thread made it.
     */
    private volatile boolean closed;
    private volatile long size;

    AccessRecorder(SeekableByteChannel channel, OutputSink sink) {
        this.channel = channel;
        this.sink = sink;
        this.blocks = new CopyOnWriteArrayList<>();
        this.timer = Stopwatch.createStarted();
    }

    AccessRecord toRecord() {
        Preconditions.checkState(closed, "Access record unavailable because recorder is not closed");
        return new AccessRecord(new AccessRecord.Totals(size, blocks.size(), readCount, bytesRead),
                ImmutableList.copyOf(blocks));
    }

    Duration openDuration() {
        Preconditions.checkState(closed, "Open duration unavailable because recorder is not closed");
        return timer.elapsed();
    }

    @Override
    @SneakyThrows
    public void close() {
        // Repeated close calls return early, so the final block is added and the JSON written only
        // once.
        if (closed) {
            return;
        }
        closed = true;
        timer.stop();
        // Adds the open block even if it saw no reads, so the record always ends with the block
        // begun by the last seek.
        blocks.add(new AccessRecord.Block(blockStart, ImmutableList.copyOf(blockReads)));
        size = channel.size();
        AccessRecord record = new AccessRecord(new AccessRecord.Totals(size, blocks.size(), readCount, bytesRead),
                ImmutableList.copyOf(blocks));
        AccessRecord.Totals totals = record.totals();
        // Rate is megabytes times 8 bits times 1000 divided by elapsed milliseconds; for example,
        // 10 MB in 2000 ms gives 10*8*1000/2000 = 40.000 mbit/s. Zero elapsed milliseconds yields
        // Infinity or NaN here rather than an exception.
        LOG.info("[{}] closed, blocks: [{}], bytesRead: [{}], reads: [{}], time: [{}], transferRate: [{}]",
                channel.getClass().getSimpleName(),
                totals.blockCount(),
                ByteUnit.of(totals.bytesRead()).format(totals.bytesRead(), 2),
                totals.readCount(),
                timer,
                String.format("%.3f mbit/s", ((ByteUnit.MEGABYTES.convert(totals.bytesRead()) * 8 * 1000) / (double) timer.elapsed(TimeUnit.MILLISECONDS))));

        if (sink != null) {
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            // OVERWRITE replaces any earlier output at the sink, and try-with-resources closes the
            // writer so the JSON is flushed.
            try(var writer = new OutputStreamWriter(sink.openStream(OutputSink.OpenOption.OVERWRITE))) {
                gson.toJson(record, writer);
            }
        }
    }

    protected int recordReadSize(int len) {
        // Negative lengths, such as the -1 a read returns at end of stream, count as a read of 0
        // bytes; the original value is returned so callers see it unchanged.
        int min = Math.max(0, len);
        blockReads.add(min);
        readCount++;
        bytesRead += min;
        return len;
    }

    protected long startBlock(long position) {
        // A seek seals the current block even when it had no reads. For example, seeking to 100
        // and then to 500 with no read between leaves an empty block at 100.
        blocks.add(new AccessRecord.Block(blockStart, ImmutableList.copyOf(blockReads)));
        blockReads.clear();
        blockStart = position;
        return position;
    }
}
