package de.lanteno.media.isom.boxes;

import de.lanteno.media.isom.Box2;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.isom.MovieFile;
import de.lanteno.media.isom.ByteWriter;
import de.lanteno.media.isom.BoxWriter;
import de.lanteno.media.av.MediaBuffer;

import com.google.common.base.Preconditions;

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
 * The media data box, built from files and buffers. Their bytes follow the header in the order
 * they were added.
 */
public class MDAT extends Box2 {

	public static final FourCC TYPE = FourCC.of("mdat");
	
	private List<DataChunk> chunks = new ArrayList<>();

	private BoxWriter output;
	private long startOffset;
	private int alignment;
	private final Queue<Chunk> pendingChunks = new LinkedList<>();
	
	
	/**
	 * Creates an empty MDAT box instance.
	 *
	 * @param movieFile
	 */
	public MDAT(final MovieFile movieFile) {
		super(movieFile, TYPE);
		setSize(headerSize());
	}

	/* (non-Javadoc)
	 * @see de.lanteno.media.isom.Box2#headerSize()
	 */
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

	/**
	 * Writes the header at the output's position; chunks then stream their samples after it, and
	 * finish writes the header again with the final size.
	 */
	public void begin(BoxWriter output) {
		this.output = output;
		startOffset = output.position();
		writeHeader(output);
	}

	/**
	 * A chunk's samples are written once it and every chunk opened before it are closed.
	 */
	public Chunk newChunk() {
		Chunk chunk = new Chunk(this);
		pendingChunks.add(chunk);
		return chunk;
	}

	public void finish() {
		long current = output.position();
		if (getSize() > 0xffffffffL) {
			// the 8-byte box written before mdat ('wide') becomes the 64-bit size field
			startOffset -= 8;
			setLarge(true);
			setSize(getSize() + 8);
		}
		output.seek(startOffset);
		writeHeader(output);
		output.seek(current);
	}

	private void writeHeader(BoxWriter writer) {
		writer.writeInt(isLarge() ? 1 : (int) getSize());
		writer.writeInt(getType().getCode());
		if (isLarge()) {
			writer.writeLong(getSize());
		}
	}

	private synchronized void flushPending() {
		while (!pendingChunks.isEmpty() && pendingChunks.element().closed) {
			int offset = alignment > 0 ? (int) (output.position() % alignment) : 0;
			if (offset > 0) {
				writeBuffer(ByteBuffer.wrap(new byte[alignment - offset]));
			}
			Chunk chunk = pendingChunks.remove();
			if (chunk.listener != null) {
				chunk.listener.accept(output.position());
			}
			for (MediaBuffer buffer : chunk.samples) {
				writeBuffer(buffer.getBuffer(0));
				buffer.release();
			}
		}
	}

	private void writeBuffer(ByteBuffer buffer) {
		setSize(getSize() + output.write(buffer));
	}

	/**
	 * Samples of one chunk; the listener gets the chunk's file offset when it is written.
	 */
	public static class Chunk implements AutoCloseable {
		private final MDAT owner;
		private final List<MediaBuffer> samples = new ArrayList<>();
		private boolean closed;
		private Consumer<Long> listener;

		private Chunk(MDAT owner) {
			this.owner = owner;
		}

		public void add(MediaBuffer buffer) {
			samples.add(buffer.retain());
		}

		public void setListener(Consumer<Long> listener) {
			this.listener = listener;
		}

		@Override
		public void close() {
			closed = true;
			owner.flushPending();
		}

		public static void closeQuietly(Chunk chunk) {
			if (chunk != null) {
				chunk.close();
			}
		}
	}

	public void addFile(File file) {
		this.chunks.add(DataChunk.of(file));
		// The box grows by the file's length at the time of the call.
		setSize(getSize() + file.length());
	}
	
	public void addFiles(File[] files) {
		for (File file : files) {
			addFile(file);
		}
	}
	
	public void addBuffer(ByteBuffer buffer) {
		this.chunks.add(DataChunk.of(buffer));
		// Only the bytes between the buffer's position and its limit are counted.
		setSize(getSize() + buffer.remaining());
	}
	
	/* (non-Javadoc)
	 * @see de.lanteno.media.isom.Box2#write(de.lanteno.media.isom.ByteWriter)
	 */
	@Override
	public void write(ByteWriter writer) throws IOException {
		super.write(writer);
		for (DataChunk chunk : this.chunks) {
			// Each chunk carries either a file or a buffer.
			if (chunk.file != null) {
				FileInputStream input = new FileInputStream(chunk.file);
				try {
					long length = chunk.file.length();
					long position = 0;
					while (position < length) {
						long count = input.getChannel().transferTo(position, length - position, writer);
						if (count <= 0) {
							throw new IOException("Unexpected end of file: " + chunk.file);
						}
						position += count;
					}
				} finally { 
					// The stream is closed even when the transfer throws.
					input.close();
				}
			} else if (chunk.buffer != null) {
				writer.write(chunk.buffer);
			}
		}
	}
}
