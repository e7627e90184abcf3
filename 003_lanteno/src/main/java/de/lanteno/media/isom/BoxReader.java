/*
 * Reads big-endian primitive values from a byte channel through an internal buffer and tracks the
 * absolute stream offset, so box parsers can ask for and move to positions. The position field
 * counts bytes taken from the channel, and position() subtracts the unread part of the buffer to
 * get the logical offset. Every typed read first calls fill to top up the buffer, and checkNotEof
 * turns an end-of-stream result into an EOFException. Seeking moves a seekable channel directly
 * and drops the buffer; on other channels it only moves forward, by reading and discarding bytes.
 */
package de.lanteno.media.isom;

import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SeekableByteChannel;

import lombok.SneakyThrows;

import static java.nio.ByteOrder.BIG_ENDIAN;

public class BoxReader implements Closeable
{
	private final ReadableByteChannel channel;
	private final ByteBuffer buffer;
	/**
	 * Bytes read from the channel so far, which is the channel offset just past the buffer's
	 * limit.
	 */
	private long position;

	public BoxReader(ReadableByteChannel channel, int bufferSize)
	{
		this.channel = channel;
		// At least 8 bytes, so that a fill(8) for readLong, readDouble and readUInt48 can be met
		// by one buffer.
		this.buffer = ByteBuffer.allocate(Math.max(8, bufferSize));
		this.buffer.order(BIG_ENDIAN);
		// A limit of 0 marks the buffer empty, which fill and position() rely on: at start
		// position() gives 0 - 0 + 0 = 0.
		this.buffer.limit(0);
	}

	@SneakyThrows
	public void seek(long targetPosition)
	{
		if (position() == targetPosition)
		{
			return;
		}

		if (this.channel instanceof SeekableByteChannel)
		{
			SeekableByteChannel seekableChannel = (SeekableByteChannel) this.channel;

			// Buffered bytes must be dropped before the channel moves, or position() would count
			// stale data and reads would return bytes from the old offset.
			this.buffer.limit(0);

			seekableChannel.position(targetPosition);

			// Read back from the channel so that position() reflects where the channel actually
			// ended up.
			this.position = seekableChannel.position();
		}
		else
		{
			long currentPosition = position();

			if (targetPosition < currentPosition)
			{
				throw new UnsupportedOperationException(
						"The underlying channel does not support seek operations [currentPosition: " + currentPosition +
						", requestedPosition: " + targetPosition + "]");
			}

			// Forward-only fallback: one readByte per skipped byte, so skipping past the end
			// throws EOFException.
			for (long p = currentPosition; p < targetPosition; p++)
			{
				readByte();
			}
		}
	}

	public long position()
	{
		// Channel bytes minus unread buffered bytes; e.g. 100 bytes read into the buffer with 8
		// consumed gives 100 - 100 + 8 = 8.
		return this.position - this.buffer.limit() + this.buffer.position();
	}

	public void skip(long amount)
	{
		seek(position() + amount);
	}

	public byte readByte()
	{
		checkNotEof(fill(1));

		return this.buffer.get();
	}

	public short readShort()
	{
		checkNotEof(fill(2));

		return this.buffer.getShort();
	}

	public int readInt24()
	{
		checkNotEof(fill(3));

		// The upper 16 bits come back as a signed short, and the final mask clears its sign
		// extension; e.g. bytes FF 00 01 give 0xFFFF0001 before masking and 0xFF0001 after.
		int value = readShort();
		value <<= 8;
		value |= readByte() & 0xFF;
		return value & 0xFFFFFF;
	}

	public int readInt()
	{
		checkNotEof(fill(4));

		return this.buffer.getInt();
	}

	public long readUInt48()
	{
		checkNotEof(fill(8));

		final long v = readInt();

		// The & 0xFFFF keeps the short's sign out of the high part, and the 48-bit mask drops the
		// int's sign extension.
		return (v << 16 | readShort() & 0xFFFF) & 0xffffffffffffL;
	}

	public long readLong()
	{
		checkNotEof(fill(8));

		return this.buffer.getLong();
	}

	public double readFloat()
	{
		checkNotEof(fill(4));
		return this.buffer.getFloat();
	}

	public double readDouble()
	{
		checkNotEof(fill(8));
		return this.buffer.getDouble();
	}

	public void readFully(ByteBuffer dst)
	{
		int remaining = dst.remaining();

		// The whole request is served from one fill, so it has to fit in the internal buffer.
		Preconditions.checkArgument(remaining <= this.buffer.capacity());

		checkNotEof(fill(dst.remaining()));

		int currentLimit = this.buffer.limit();
		// Narrowing the limit makes put copy exactly remaining bytes; restoring it keeps the rest
		// buffered.
		this.buffer.limit(this.buffer.position() + remaining);
		dst.put(this.buffer);
		this.buffer.limit(currentLimit);
	}

	@SneakyThrows
	public int read(ByteBuffer dst) {
		Preconditions.checkArgument(dst.remaining() > 0, "no space left in destination buffer");

		// Requests at least as large as the buffer bypass it: what is buffered is drained first,
		// then the channel reads straight into dst.
		if (dst.remaining() >= this.buffer.capacity())
		{
			int fromBuffer = this.buffer.remaining();

			if (fromBuffer > 0)
			{
				dst.put(this.buffer);
				this.buffer.limit(0);
			}

			if (dst.remaining() > 0)
			{
				int fromChannel = this.channel.read(dst);
				// The channel returns -1 at end of stream, which must not lower the byte count.
				this.position += Math.max(0, fromChannel);

				// End of stream is reported only when the buffer gave nothing either; otherwise
				// the buffered bytes are returned.
				if (fromChannel == -1 && fromBuffer == 0)
				{
					// it's eof
					return -1;
				}

				if (fromChannel > 0)
				{
					return fromBuffer + fromChannel;
				}
			}

			// nothing more to read
			return fromBuffer;
		}

		// Smaller requests go through the buffer; fill's -1 survives the min because
		// dst.remaining() is positive here.
		int read = Math.min(fill(dst.remaining()), dst.remaining());

		if (read == -1)
		{
			// no data
			return read;
		}

		// src.put(ByteBuffer) requires source.remaining() <= destination.remaining()
		// so ensure the buffer limit
		int bufferLimit = this.buffer.limit();
		this.buffer.limit(Math.min(bufferLimit, this.buffer.position() + dst.remaining()));

		dst.put(this.buffer);

		this.buffer.limit(bufferLimit);

		return read;
	}

	@Override
	public void close() throws IOException
	{
		this.channel.close();
	}

	// tops up the buffer if fewer than amount bytes are buffered;
	// returns the number of buffered bytes or -1 at the end of the stream
	@SneakyThrows
	private int fill(int amount)
	{
		int available = this.buffer.remaining();

		if (available < amount)
		{
			// compact moves unread bytes to the front so the channel appends after them; flip then
			// switches back to reading.
			this.buffer.compact();
			int result = this.channel.read(this.buffer);

			this.position += Math.max(0, result);

			this.buffer.flip();

			// Only an empty buffer signals end of stream; a leftover remainder is returned as its
			// count.
			if (available == 0 && result == -1)
			{
				return -1;
			}
		}

		return this.buffer.remaining();
	}

	@SneakyThrows
	private void checkNotEof(int status)
	{
		if (status == -1)
		{
			throw new EOFException("end-of-file reached");
		}
	}
}
