/*
 * Swing action that opens the file-system statistics dialog for one folder, plus static helpers
 * that benchmark that folder. runBlockSizeTests writes a temporary file of random bytes at four
 * block sizes, once through an output stream and once through a writable channel. It can also read
 * the file back both ways, and it collects one BlockSizeResult per size. measureAverageMicros
 * times repeated creation-time lookups. computeThroughput turns each elapsed time into kilobytes
 * per second. The dialog receives this action, which carries the folder.
 */
package de.lanteno.mediatool.actions;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;

import de.lanteno.content.ByteUnit;
import de.lanteno.content.Folder;
import de.lanteno.content.RegularFile;
import de.lanteno.content.StreamCopier;
import de.lanteno.content.WriteOption;
import de.lanteno.mediatool.MediaTool;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing.dialog.ButtonDialog;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DisplayActions extends AbstractAction
{
	Logger  log = LoggerFactory.getLogger(getClass());

	Folder folder;

	private static final int MILLIS_PER_SECOND = 1000;
	private static final int BASE_BLOCK_SIZE = 512;
	/**
	 * Size of the temporary test file: 200 megabytes, expressed in bytes. computeThroughput
	 * divides its size in kilobytes by the elapsed seconds.
	 */
	private static final int TEST_FILE_SIZE = (int)ByteUnit.MEGABYTES.toBytes(200.0);

	public DisplayActions(Folder folder)
	{
		super(Resources.getText("Navigator.Actions.FileSystemStats"));
		this.folder = folder;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		Window parent = EventWindows.windowFor(e);
		// The same window is passed both as the dialog owner and as the window the dialog later
		// uses to own its progress dialog.
		ButtonDialog<Void> fileSystemStatsDialog = new FileSystemStatsDialog(this,
				parent,
				Resources.getText("Navigator.FileSystemStatsDialog.Title"),
				Dialog.ModalityType.APPLICATION_MODAL,
				new ButtonType[]{
						ButtonType.OK_BUTTON,
						ButtonType.CANCEL_BUTTON
				},
				parent);

		fileSystemStatsDialog.setVisible(true);
	}

	/**
	 * Averages the wall-clock time of iterations calls to getCreationTime, in microseconds.
	 * Integer division drops fractions. iterations must be positive, because zero makes the
	 * division throw ArithmeticException.
	 */
	static long measureAverageMicros(RegularFile file, int iterations)
	{
		long acc = 0;

		for (int i = 0; i < iterations; i++)
		{
			Stopwatch stopwatch = Stopwatch.createStarted();
			file.getCreationTime();
			long elapsed = stopwatch.elapsed(TimeUnit.MICROSECONDS);
			acc += elapsed;
		}

		return acc/iterations;
	}

	private static byte[] randomBytes(int size)
	{
		Random rand = new Random();
		byte[] bytes = new byte[size];
		rand.nextBytes(bytes);
		return bytes;
	}

	/**
	 * Converts an elapsed time into kilobytes per second for the whole test file. For example,
	 * 2000 ms gives the file's size in kilobytes divided by 2.0, truncated to a long.
	 */
	private static long computeThroughput(long millis)
	{
		return (long)(ByteUnit.KILOBYTES.convert(TEST_FILE_SIZE, ByteUnit.BYTES)/(((double)millis)/MILLIS_PER_SECOND));
	}

	static List<BlockSizeResult> runBlockSizeTests(Folder folder, ProgressDialog progressDialog) throws IOException
	{
		// initialize test file
		RegularFile file = folder.resolveFile("temp_" + UUID.randomUUID() + ".dat");
		if (file.exists())
		{
			throw new IOException("Item " + file + " already exists. Skipping test to avoid data loss.");
		}

		// One random buffer is reused for every block size and for both write methods, so every
		// write carries identical data.
		byte[] bytes = randomBytes(TEST_FILE_SIZE);
		Stopwatch stopwatch = Stopwatch.createUnstarted();
		long size = 0;

		List<BlockSizeResult> blockSizeResults = Lists.newArrayList();
		try
		{
			// Cancellation is checked only between block sizes, so a size already running finishes
			// first. exp 0 to 3 gives block sizes of 512, 2048, 8192 and 32768 bytes.
			for (int exp = 0; exp < 4 && !progressDialog.isCancelled(); exp++)
			{
				int blockSize = BASE_BLOCK_SIZE*((int)Math.pow(4, exp));

				// OUTPUT STREAM
				IoTimings streams = new IoTimings();

				// ~write
				stopwatch.reset().start();
				try (OutputStream out = file.openOutputStream(WriteOption.OVERWRITE))
				{
					StreamCopier.copy(new ByteArrayInputStream(bytes), out, blockSize, ByteUnit.BYTES);
				}

				streams.writeMillis = computeThroughput(stopwatch.elapsed(TimeUnit.MILLISECONDS));

				// Each write pass overwrites the file, so its size must equal TEST_FILE_SIZE.
				// Otherwise an IllegalStateException ends the test, and the finally block removes
				// the file.
				Preconditions.checkState(file.getSize() == TEST_FILE_SIZE, "Incorrect size after write test: " + file.getSize() + ", expected " + TEST_FILE_SIZE);

				// ~read
				if (MediaTool.getPeer())
				{
					// Read tests run only when MediaTool.getPeer() is true. Otherwise readMillis
					// stays zero, and the result is marked write-only further down.
					stopwatch.reset().start();
					// The buffered stream uses the block size as its buffer size, and the data is
					// drained into a sink that discards it, so only the reading is timed.
					try (BufferedInputStream in = new BufferedInputStream(file.openInputStream(), blockSize); OutputStream out = ByteStreams.nullOutputStream())
					{
						ByteStreams.copy(in, out);
					}
					streams.readMillis = computeThroughput(stopwatch.elapsed(TimeUnit.MILLISECONDS));
				}

				// BYTE CHANNEL
				IoTimings channels = new IoTimings();

				// ~write
				stopwatch.reset().start();
				try (WritableByteChannel out = file.openWriteChannel(WriteOption.OVERWRITE))
				{
					// Writes the buffer in block-sized slices. The last slice is shorter when the
					// length is not a multiple of blockSize.
					for (int offset = 0; offset < bytes.length; offset += blockSize)
					{
						int remaining = bytes.length - offset;
						out.write(ByteBuffer.wrap(bytes, offset, remaining < blockSize ? remaining : blockSize));
					}
				}

				channels.writeMillis = computeThroughput(stopwatch.elapsed(TimeUnit.MILLISECONDS));

				Preconditions.checkState(file.getSize() == TEST_FILE_SIZE, "Incorrect size after write test: " + file.getSize() + ", expected " + TEST_FILE_SIZE);

				// ~read
				if (MediaTool.getPeer())
				{
					ByteBuffer buffer = ByteBuffer.allocate(blockSize);

					stopwatch.reset().start();
					try (ReadableByteChannel in = file.openReadChannel())
					{
						boolean eof = false;
						while (!eof)
						{
							// Rewinding resets the position to zero, so every read refills the
							// same buffer from the start. The bytes read are never used, and the
							// loop ends when read returns -1.
							buffer.rewind();
							eof = in.read(buffer) == -1;
						}
					}
					channels.readMillis = computeThroughput(stopwatch.elapsed(TimeUnit.MILLISECONDS));
				}

				// COLLECT RESULTS
				BlockSizeResult blockSizeResult = new BlockSizeResult(blockSize, streams, channels);
				if (!MediaTool.getPeer())
				{
					blockSizeResult.setWriteOnly(true);
				}
				blockSizeResults.add(blockSizeResult);
			}
		}
		finally
		{
			// Runs after success, cancellation or failure, so the temporary file does not stay in
			// the folder.
			if (file.exists())
			{
				file.delete();
			}
		}

		return blockSizeResults;
	}
}
