/*
 * Media data box written incrementally to an output. begin records where the box starts and writes
 * a provisional header, chunks gather sample buffers and are written in creation order once
 * closed, append copies whole files, and finish rewrites the header with the final size. Every
 * write grows the box size, and chunk starts can be padded to an alignment. begin must come before
 * any write and finish after the last, since all writes go to the stored output.
 */
package de.lanteno.media.isom.boxes;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Ints;
import com.google.common.primitives.UnsignedInteger;

import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.isom.Box;
import de.lanteno.media.isom.BoxType;
import de.lanteno.media.isom.BoxWriter;
import de.lanteno.media.isom.IsomFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.function.Consumer;

/**
 * Media Data Box.
 */
public class MDAT extends Box {
	public static final BoxType TYPE = BoxType.fromString("mdat");

	private BoxWriter output;
	private long startOffset;
	private int alignment;
	/**
	 * Chunks in creation order; a closed chunk stays queued until every earlier chunk is closed
	 * too.
	 */
	private final Queue<Chunk> pendingSamples = new LinkedList<>();

	public MDAT(IsomFile repository) {
		super(repository, TYPE);
		setSize(headerSize());
	}

	@Override
	public int headerSize() {
		return super.headerSize();
	}

	/**
	 * Chunk start offsets are padded to a multiple of this value; zero disables padding.
	 */
	public void setAlignment(int alignment) {
		Preconditions.checkArgument(alignment >= 0);
		this.alignment = alignment;
	}

	public void begin(BoxWriter output) {
		this.output = output;
		startOffset = output.position();
		writeHeader(output);
	}

	public Chunk newChunk() {
		Chunk chunk = new Chunk(this);
		pendingSamples.add(chunk);
		return chunk;
	}

	public void append(File file) throws IOException {
		try (FileInputStream reader = new FileInputStream(file)) {
			long length = file.length();
			long bytes = 0;
			while (bytes < length) {
				// transferTo may move fewer bytes than asked, so it loops; zero progress is
				// reported as a truncated file rather than looping forever.
				long count = reader.getChannel().transferTo(bytes, length - bytes, output);
				if (count <= 0) {
					throw new IOException("Unexpected end of file: " + file);
				}
				bytes += count;
			}
			setSize(totalSize() + bytes);
		}
	}

	public void finish() {
		long current = output.position();

		// Sizes past the unsigned 32-bit limit switch to the large-size header form, which is 8
		// bytes longer, so the start moves back 8 bytes and the size grows by 8.
		if (totalSize() > UnsignedInteger.MAX_VALUE.longValue()) {
			startOffset -= 8;
			setLargeSize(true);
			setSize(totalSize() + 8);
		}

		// Rewrites the header in place, then returns to the end so later writes continue after the
		// data.
		output.seek(startOffset);
		writeHeader(output);
		output.seek(current);
	}

	private synchronized void flushPending() {
		// Writes only the closed prefix of the queue; synchronized so concurrent close calls do
		// not interleave writes.
		while (!pendingSamples.isEmpty() && pendingSamples.element().isClosed()) {
			// Example: alignment 16 at position 37 gives offset 5, so 11 zero bytes pad the start
			// to 48.
			int offset = alignment > 0 ? Ints.checkedCast(output.position() % alignment) : 0;
			if (offset > 0) {
				writeBuffer(ByteBuffer.wrap(new byte[alignment - offset]));
			}
			long startOffset = output.position();

			Chunk chunk = pendingSamples.remove();
			// The listener receives the chunk's file offset after padding, before its samples are
			// written.
			chunk.notifyListener(startOffset);
			for (MediaBuffer buffer : chunk.samples) {
				writeBuffer(buffer.getBuffer(0));
				// Each buffer was retained in add and is released once written.
				buffer.release();
			}
		}
	}

	private void writeBuffer(ByteBuffer buffer) {
		int bytesWritten = output.write(buffer);
		setSize(totalSize() + bytesWritten);
	}

	public static class Chunk implements AutoCloseable {
		private final MDAT owner;
		private final List<MediaBuffer> samples = new ArrayList<>();
		private boolean closed;
		private Consumer<Long> listener;

		private Chunk(MDAT owner) {
			this.owner = owner;
		}

		public void add(MediaBuffer buffer) {
			// Retains the buffer so it stays valid until flushPending writes and releases it.
			samples.add(buffer.retain());
		}

		@Override
		public void close() {
			closed = true;
			// Closing may write this chunk and any closed chunks queued behind it, or nothing if
			// an earlier chunk is still open.
			owner.flushPending();
		}

		public boolean isClosed() {
			return closed;
		}

		public void setListener(Consumer<Long> listener) {
			this.listener = listener;
		}

		public static void closeQuietly(Chunk chunk) {
			if (chunk != null) {
				chunk.close();
			}
		}

		private void notifyListener(long startOffset) {
			if (listener != null) {
				listener.accept(startOffset);
			}
		}
	}
}
