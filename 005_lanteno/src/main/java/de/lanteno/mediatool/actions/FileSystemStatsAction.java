/*
 * Measures file-system behaviour of a folder. actionPerformed only opens a modal
 * FileSystemStatsDialog; the static helpers do the measuring: timeOperation averages touch times,
 * randomBytes makes test data, kilobytesPerSecond turns a duration into throughput, and
 * runBenchmark writes, and in development mode reads, a temporary file at four block sizes.
 * Outside development mode every result is marked as read-skipped.
 */
package de.lanteno.mediatool.actions;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;

import de.lanteno.filesystem.AccessOption;
import de.lanteno.filesystem.ByteSize;
import de.lanteno.content.Folder;

import de.lanteno.content.RegularFile;
import de.lanteno.filesystem.StreamCopier;
import de.lanteno.mediatool.MediaTool;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing.dialog.DialogOption;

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

public class FileSystemStatsAction extends AbstractAction {

	Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Folder under test, set by the constructor.
	 */
	Folder folder;

	private static final int MS_PER_SECOND = 1000;

	public FileSystemStatsAction(Folder folder) {
		super(Resources.getText("Navigator.Actions.FileSystemStats"));
		this.folder = folder;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Window window = EventWindows.windowOf(e);
		new FileSystemStatsDialog(this,
			window,
			Resources.getText("Navigator.FileSystemStatsDialog.Title"),
			Dialog.ModalityType.APPLICATION_MODAL,
			new DialogOption[]{DialogOption.OK_BUTTON, DialogOption.CANCEL_BUTTON},
			window).showAndGetResult();
	}

	/**
	 * Returns the average microseconds per touch, truncated: runs of 10, 11 and 11 µs give 32 / 3
	 * = 10. runs must be positive; zero throws ArithmeticException.
	 */
	private static long timeOperation(RegularFile item, int runs) {

		long total = 0;
		for (int i = 0; i < runs; i++) {
			Stopwatch sw = Stopwatch.createStarted();
			item.touch();
			total += sw.elapsed(TimeUnit.MICROSECONDS);
		}
		return total / runs;
	}

	private static byte[] randomBytes(int size) {
		Random rnd = new Random();
		byte[] b = new byte[size];

		rnd.nextBytes(b);
		return b;
	}

	/**
	 * Divides the test file size in kilobytes by the elapsed seconds: if the file converts to K
	 * kilobytes and a pass takes 2000 ms, the result is K / 2. A 0 ms pass divides by 0.0, and the
	 * cast turns the infinite quotient into Long.MAX_VALUE.
	 */
	private static long kilobytesPerSecond(long milliseconds) {
		return (long) (ByteSize.KILOBYTES.convert(TEST_FILE_SIZE, ByteSize.BYTES) / (milliseconds / 1000.0));
	}

	private static final int MIN_BLOCK_SIZE = 512;
	/**
	 * The whole test file is held in memory as one byte array, so this size must fit in the heap.
	 */
	private static final int TEST_FILE_SIZE = (int) ByteSize.MEGABYTES.toBytes(200D);

	/**
	 * SneakyThrows lets the IOException below escape without a throws clause.
	 */
	@SneakyThrows
	private static List<BlockSizeResult> runBenchmark(Folder folder, ProgressDialog progressDialog) {

		// The random UUID keeps the name unique; if such a file still exists, the test stops
		// before writing instead of overwriting it.
		RegularFile item = folder.item("temp_" + UUID.randomUUID() + ".dat");

		if (item.exists()) {
			throw new IOException("Item " + item + " already exists. Skipping test to avoid data loss.");
		}

		byte[] data = randomBytes(TEST_FILE_SIZE);
		Stopwatch sw = Stopwatch.createUnstarted();

		long ms; // measured time in milliseconds

		List<BlockSizeResult> results = Lists.newArrayList();

		try {

			for (int i = 0; i < 4; i++) { // 4 runs, block size grows by a factor of 4

				// Cancellation is checked once per round, so a round that has started runs to the
				// end.
				if (progressDialog.isCancelled()) {
					break;
				}

				// The four rounds use block sizes 512, 2048, 8192 and 32768 bytes.
				int blockSize = MIN_BLOCK_SIZE * (int) Math.pow(4, i);
				Timing stream = new Timing();
				Timing channel = new Timing();

				// stream write test
				sw.reset().start();
				// OVERWRITE replaces the previous round's content; the data is copied in blockSize
				// chunks.
				try (OutputStream os = item.openOutputStream(AccessOption.OVERWRITE)) {
					StreamCopier.copy(new ByteArrayInputStream(data),
						os,
						blockSize,
						ByteSize.BYTES);
				}
				ms = sw.elapsed(TimeUnit.MILLISECONDS);
				stream.write = kilobytesPerSecond(ms);

				// A size mismatch throws IllegalStateException, which ends the benchmark; the
				// finally block still removes the file.
				Preconditions.checkState(item.size() == data.length, "Incorrect size after write test: " + item.size() + ", expected " + data.length);

				// stream read test
				if (MediaTool.isDevelopmentMode()) {
					sw.reset().start();
					// The buffer is blockSize bytes, and the data goes to a null stream, so only
					// the read itself is timed.
					try (BufferedInputStream input = new BufferedInputStream(item.openInputStream(), blockSize)) {
						try (OutputStream stw = ByteStreams.nullOutputStream()) {
							ByteStreams.copy(input, stw);
						}
					}
					ms = sw.elapsed(TimeUnit.MILLISECONDS);
					stream.read = kilobytesPerSecond(ms);
				}

				// channel write test
				sw.reset().start();
				try (WritableByteChannel ch = item.openChannel(AccessOption.OVERWRITE)) {
					int start = 0;
					// Writes blockSize slices with a shorter final slice: 1000 bytes at 512 would
					// go out as 512 and then 488.
					while (start < data.length) {
						int end = data.length - start;
						if (end < blockSize) {
							ch.write(ByteBuffer.wrap(data, start, end));
						} else {
							ch.write(ByteBuffer.wrap(data, start, blockSize));
						}
						start += blockSize;
					}
				}
				ms = sw.elapsed(TimeUnit.MILLISECONDS);
				channel.write = kilobytesPerSecond(ms);

				Preconditions.checkState(item.size() == data.length, "Incorrect size after write test: " + item.size() + ", expected " + data.length);
				// channel read test
				if (MediaTool.isDevelopmentMode()) {
					ByteBuffer bb = ByteBuffer.allocate(blockSize);
					sw.reset().start();
					try (ReadableByteChannel rch = item.openReadableChannel()) {
						boolean done = false;
						while (!done) {
							// rewind sets the position back to 0 so each read refills the buffer
							// from the start; the data is discarded and the loop ends when read
							// returns -1.
							bb.rewind();
							if (rch.read(bb) == -1) {
								done = true;
							}
						}
					}
					ms = sw.elapsed(TimeUnit.MILLISECONDS);
					channel.read = kilobytesPerSecond(ms);
				}

				BlockSizeResult handle = new BlockSizeResult(blockSize, stream, channel);

				// Outside development mode the read figures are never set, and the flag marks them
				// as skipped.
				if (!MediaTool.isDevelopmentMode()) {
					handle.setReadSkipped(true);
				}
				results.add(handle);
			}
		} finally {
			// The temporary file is removed whether the run finishes, is cancelled or fails.
			if (item.exists()) {
				item.delete();
			}
		}
		return results;
	}

}
