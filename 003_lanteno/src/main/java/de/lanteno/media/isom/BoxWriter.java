/*
 * Buffers big-endian primitive writes in a direct ByteBuffer and passes them to a seekable
 * channel, so boxes can be written and later revisited with seek. Bytes stay in the buffer until
 * the next value no longer fits, or until seek, write or close, and position() and size() add the
 * buffered count to the channel's figures. Raw ByteBuffer writes flush the buffer first, so the
 * channel receives bytes in call order.
 */
package de.lanteno.media.isom;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.LinkedList;
import java.util.List;

import lombok.SneakyThrows;

import static java.nio.ByteOrder.BIG_ENDIAN;

public class BoxWriter implements Closeable, WritableByteChannel
{
	private final SeekableByteChannel channel;
	private final ByteBuffer buffer;

	private final List<Box2> boxes = new LinkedList<Box2>();

	public BoxWriter(SeekableByteChannel channel, int bufferSize)
	{
		this.channel = channel;
		this.buffer = ByteBuffer.allocateDirect(bufferSize);
		this.buffer.order(BIG_ENDIAN);
	}

	@SneakyThrows
	public long position()
	{
		// Includes bytes still buffered; e.g. channel at 40 with 6 buffered gives 46.
		return this.channel.position() + this.buffer.position();
	}

	@SneakyThrows
	public void seek(long targetPosition)
	{
		// Pending bytes must go out at the old offset first, or they would land after the new one.
		flushBuffer();
		this.channel.position(targetPosition);
	}

	public long size() throws IOException
	{
		return this.channel.size() + this.buffer.position();
	}

	public void writeByte(byte b)
	{
		ensureCapacity(1);

		this.buffer.put(b);
	}

	public void writeShort(short b)
	{
		ensureCapacity(2);

		this.buffer.putShort(b);
	}

	public void writeInt24(int value)
	{
		// The top 16 of the 24 bits go first, then the low byte.
		writeShort((short) (value >> 8 & 0b00000000_11111111_11111111_11111111));
		writeByte((byte) value);
	}

	public void writeInt(int value)
	{
		ensureCapacity(4);

		this.buffer.putInt(value);
	}

	public void writeUInt48(long value)
	{
		// Bits 16 to 47 go first, then the low 16; bits above 48 are dropped by the casts.
		writeInt((int) (value >> 16));

		writeShort((short) value);
	}

	public void writeLong(long value)
	{
		ensureCapacity(8);

		this.buffer.putLong(value);
	}

	public void writeFloat(float value)
	{
		ensureCapacity(4);

		this.buffer.putFloat(value);
	}

	public void writeDouble(double value)
	{
		ensureCapacity(8);

		this.buffer.putDouble(value);
	}

	@Override
	@SneakyThrows
	public int write(ByteBuffer src)
	{
		flushBuffer();
		return this.channel.write(src);
	}

	@Override
	public boolean isOpen()
	{
		return this.channel.isOpen();
	}

	@Override
	public void close() throws IOException
	{
		// Pending bytes go out before the channel closes.
		flushBuffer();

		this.channel.close();
	}

	private void ensureCapacity(int size)
	{
		// Values go into the buffer whole, so it is flushed when the next one would not fit;
		// bufferSize must be at least 8 for writeLong and writeDouble.
		if (this.buffer.remaining() < size)
		{
			flushBuffer();
		}
	}

	@SneakyThrows
	private void flushBuffer()
	{
		if (this.buffer.position() > 0)
		{
			// flip exposes the written bytes to the channel, and clear readies the buffer for new
			// writes.
			this.buffer.flip();

			this.channel.write(this.buffer);

			this.buffer.clear();
		}
	}
}
