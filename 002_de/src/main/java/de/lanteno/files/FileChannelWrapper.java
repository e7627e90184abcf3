/*
 * Adapts a FileChannel to the gathering, scattering and seekable channel interfaces by forwarding
 * each call to the wrapped channel. Reads and writes use and advance the wrapped channel's own
 * position, so position(), read and write all share that one cursor. The two setters,
 * position(long) and truncate, return the wrapper rather than the underlying channel, so chained
 * calls stay on this type.
 */
package de.lanteno.files;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.ScatteringByteChannel;
import java.nio.channels.SeekableByteChannel;

public class FileChannelWrapper implements GatheringByteChannel,
		ScatteringByteChannel, SeekableByteChannel {

	// ~ Instance fields
	// ----------------------------------------------------------------------------------------------------------------------------------------

	private final FileChannel channel;

	// ~ Constructors
	// ----------------------------------------------------------------------------------------------------------------------------------------
	public FileChannelWrapper(FileChannel channel) {
		// The wrapper keeps no state of its own, so closing it or moving its position acts on this
		// shared channel, and every other holder of the same FileChannel sees the change.
		this.channel = channel;
	}

	// ~ Interface <ScatteringByteChannel>
	// ----------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public int read(ByteBuffer dst) throws IOException {
		return channel.read(dst);
	}

	// ~ Interface <GatheringByteChannel>
	// ----------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public int write(ByteBuffer src) throws IOException {
		return channel.write(src);
	}

	// ~ Interface <SeekableByteChannel>
	// ----------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public long position() throws IOException {
		return channel.position();
	}

	@Override
	public SeekableByteChannel position(long newPosition) throws IOException {
		channel.position(newPosition);
		// Returns this wrapper, not the FileChannel that position(long) returned, so a chained
		// call stays on the wrapper.
		return this;
	}

	@Override
	public long size() throws IOException {
		return channel.size();
	}

	@Override
	public SeekableByteChannel truncate(long size) throws IOException {
		channel.truncate(size);
		// As with position(long), the wrapper is returned. Per FileChannel, truncating below the
		// current position also moves the position down to the new size.
		return this;
	}

	// ~ Common methods
	// ----------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public boolean isOpen() {
		return channel.isOpen();
	}

	@Override
	public void close() throws IOException {
		channel.close();
	}

	@Override
	public long write(ByteBuffer[] srcs, int offset, int length)
			throws IOException {
		return channel.write(srcs, offset, length);
	}

	@Override
	public long write(ByteBuffer[] srcs) throws IOException {
		return channel.write(srcs);
	}

	@Override
	public long read(ByteBuffer[] dsts, int offset, int length)
			throws IOException {
		return channel.read(dsts, offset, length);
	}

	@Override
	public long read(ByteBuffer[] dsts) throws IOException {
		return channel.read(dsts);
	}

}
