/*
 * Shows file system statistics for a folder. actionPerformed opens a modal FileSystemStatsDialog,
 * in which the user picks the tests to run. The static helpers measure how long touch() takes on
 * an item, and read and write throughput with a 200 MB file of random bytes. That file is written
 * and read with four block sizes, through both streams and channels.
 */
package de.lanteno.mediatool.actions;

import static de.lanteno.mediatool.Resources.getString;
import static de.lanteno.resource.ByteUnit.BYTES;
import static de.lanteno.resource.ByteUnit.KILOBYTES;
import static de.lanteno.resource.ByteUnit.MEGABYTES;
import static de.lanteno.swing.ComponentUtils.getWindow;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;

import de.lanteno.mediatool.MediaTool;
import de.lanteno.resource.Closeables;
import de.lanteno.resource.ResourceItem;
import de.lanteno.content.Folder;
import de.lanteno.resource.WriteMode;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing.dialog.ButtonType;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractAction;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows file system statistics for a resource location.
 */
public class FileSystemStatsAction extends AbstractAction {

    /**
     * Instance logger, not used by the static helpers.
     */
    Logger logger = LoggerFactory.getLogger(getClass());

    public FileSystemStatsAction(Folder i) {

        super(getString("Navigator.Actions.FileSystemStats"));

        item = i;
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        Window window = getWindow(e);

        // The same window serves as the dialog's parent and as the owner that the dialog later
        // uses for its progress dialog.
        new FileSystemStatsDialog(
            this, window, getString("Navigator.FileSystemStatsDialog.Title"),
            Dialog.ModalityType.APPLICATION_MODAL, new ButtonType[] { ButtonType.OK_BUTTON, ButtonType.CANCEL_BUTTON }, window
        ).showDialog();
    }

    /**
     * Average duration of touching the item, in microseconds.
     */
    private static long averageMicros(ResourceItem item, int attempts) {

        // attempts must be positive; zero causes integer division by zero. The average is
        // truncated, so durations of 10, 12 and 15 µs give 37 / 3 = 12.
        long sum = 0L;

        for (int i = 0; i < attempts; i++) {

            Stopwatch w = Stopwatch.createStarted();
            item.touch();

            sum += w.elapsed(TimeUnit.MICROSECONDS);
        }

        return sum / attempts;
    }

    private static byte[] randomBytes(int size) {

        // Fills the buffer from java.util.Random, so each test run writes different content.
        Random r = new Random();
        byte[] b = new byte[size];

        r.nextBytes(b);

        return b;
    }

    /**
     * The time is in milliseconds and is divided by 1000 to get seconds. With kb = 204800 and time
     * = 2000, the result is 204800 / 2.0 = 102400 KB/s. A time of 0 gives Infinity, which the cast
     * turns into Long.MAX_VALUE.
     */
    private static long throughputPerSecond(long time) {

        double kb = KILOBYTES.convert(TEST_FILE_SIZE, BYTES);

        return (long)(kb / (time / (double)MICROS_PER_MILLI));
    }

    /**
     * Writes and reads a temporary file with growing block sizes and measures the throughput.
     */
    @SneakyThrows
    private static List<BlockSizeResult> runReadWriteTests(final Folder item, ProgressDialog progressDialog) {

        // A random UUID in the name keeps the temporary file from clashing with existing children.
        ResourceItem mi = item.createChild("temp_" + UUID.randomUUID() + ".dat");

        if(mi.exists())
            throw new IOException("Item " +  mi + " already exists. Skipping test to avoid data loss.");

        // The random content is generated once and reused for every block size and both write
        // methods.
        byte[] factory = randomBytes(TEST_FILE_SIZE);
        Stopwatch w = Stopwatch.createUnstarted();

        List<BlockSizeResult> result = Lists.newArrayList();

        try {

            // block size between 0,5k and 32k

            for (int i = 0; i < 4 && !progressDialog.isCancelled(); i++) {

                // i = 0..3 gives block sizes of 512, 2048, 8192 and 32768 bytes. A cancel is
                // checked only between block sizes.
                int bs = 512 * (int)Math.pow(4, i);
                Throughput dct = new Throughput();

                // write

                w.reset().start();

                try (OutputStream outItem = mi.openOutputStream(WriteMode.OVERWRITE);) {

                    // Stream write: copies the whole buffer in chunks of the current block size.
                    // OVERWRITE replaces the previous round's file.
                    Closeables.copy(new ByteArrayInputStream(factory), outItem, bs, BYTES);
                }

                dct.write = throughputPerSecond(w.elapsed(TimeUnit.MILLISECONDS));

                // Fails with IllegalStateException if the written file is not exactly
                // TEST_FILE_SIZE bytes. The finally block still removes the file.
                Preconditions.checkState(mi.size() == TEST_FILE_SIZE, "Incorrect size after write test: " + mi.size() + ", expected " + TEST_FILE_SIZE);

                // read

                if (MediaTool.supportsReadTests()) {

                    w.reset().start();

                    // Reads through a buffer of the block size into a sink that discards the data,
                    // so only read time is measured.
                    try (
                        BufferedInputStream inItem = new BufferedInputStream(mi.openInputStream(), bs);
                        OutputStream outNil = ByteStreams.nullOutputStream();
                    ) { ByteStreams.copy(inItem, outNil); }

                    dct.read = throughputPerSecond(w.elapsed(TimeUnit.MILLISECONDS));
                }

                // write channel

                Throughput fct = new Throughput();

                w.reset().start();

                try (WritableByteChannel outItem = mi.openWriteChannel(WriteMode.OVERWRITE);) {

                    int offset = 0;

                    while (offset < factory.length) {

                        int remain = factory.length - offset;
                        // The last chunk is cut to the remaining bytes. For a length of 5000 and
                        // bs = 2048, the writes are 2048, 2048 and 904 bytes.
                        outItem.write(ByteBuffer.wrap(factory, offset, remain < bs ? remain : bs));

                        offset += bs;
                    }
                }

                fct.write = throughputPerSecond(w.elapsed(TimeUnit.MILLISECONDS));

                Preconditions.checkState(mi.size() == TEST_FILE_SIZE, "Incorrect size after write test: " + mi.size() + ", expected " + TEST_FILE_SIZE);

                // read channel

                if (MediaTool.supportsReadTests()) {

                    // A single buffer of the block size is reused for every read.
                    ByteBuffer buf = ByteBuffer.allocate(bs);

                    boolean read = false;

                    w.reset().start();

                    try ( ReadableByteChannel inItem = mi.openReadChannel() ) {

                        while(!read) {

                            // rewind moves the position back to 0 while the limit stays at the
                            // capacity, so each read can fill the whole buffer. The loop ends when
                            // the channel returns -1 at end of stream.
                            buf.rewind(); read = inItem.read(buf) == -1;
                        }
                    }

                    fct.read = throughputPerSecond(w.elapsed(TimeUnit.MILLISECONDS));
                }

                // Pairs the stream results and the channel results for one block size. If read
                // tests are not supported, the read values are left unset.
                BlockSizeResult blockResult = new BlockSizeResult(bs, dct, fct);

                // write only if no read tests were run

                if (!MediaTool.supportsReadTests())
                    blockResult.setWriteOnly(true);

                result.add(blockResult);
            }

        } finally {

            // Runs on success, on failure and on cancellation, so the 200 MB file is not left
            // behind.
            if(mi.exists()) mi.delete();
        }

        return result;
    }

    /**
     * The folder that the statistics are computed for.
     */
    Folder item;

    /**
     * TEST_FILE_SIZE is cast to int; a 200 MB size fits well within the int range.
     */
    private static final int
        MICROS_PER_MILLI = 1000, MIN_BLOCK_SIZE = 512,
        TEST_FILE_SIZE = (int)MEGABYTES.toBytes(200.0); // 200 MB test file
}
