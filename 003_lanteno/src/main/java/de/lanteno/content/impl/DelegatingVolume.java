/*
 * Wraps another volume and serves all path operations through a DelegatingHandler. That handler
 * passes each call unchanged to an inner handler, so subclasses can override only the operations
 * they alter. The wrapped volume and the handler are given separately to the constructor.
 * getBaseVolume and getBaseHandler strip away any stack of such wrappers to reach the innermost
 * volume and handler, and the nested channel wrappers follow the same forwarding pattern for byte
 * channels.
 */
package de.lanteno.content.impl;

import de.lanteno.content.CloseableIterable;
import de.lanteno.content.FileObject;
import de.lanteno.content.OutputSink;
import de.lanteno.content.Path2;
import de.lanteno.content.Volume;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.channels.WritableByteChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DelegatingVolume extends AbstractVolume {

	/**
	 * Used only to find the base volume and the base handler; operations on this volume go through
	 * handler instead.
	 */
	private final Volume volume;
	protected final DelegatingHandler handler;

	protected DelegatingVolume(Volume volume, DelegatingHandler handler) {
		this.volume = volume;
		this.handler = handler;
	}

	@Override
	public StorageHandler getHandler() {
		return this.handler;
	}

	/**
	 * Each nested getBaseVolume call already returns an unwrapped volume, so the loop body runs at
	 * most once. Example: D1 wrapping D2 wrapping B gives v = D2, then D2's answer B, and the loop
	 * ends.
	 */
	public Volume getBaseVolume() {
		Volume v = volume;
		while (v instanceof DelegatingVolume) {
			DelegatingVolume delegatingVolume = (DelegatingVolume) v;
			v = delegatingVolume.getBaseVolume();
		}
		return v;
	}
	
	public StorageHandler getBaseHandler() {
		// Starts from the wrapped volume's own handler rather than this volume's, which requires
		// the wrapped volume to be an AbstractVolume. Each DelegatingHandler layer is then peeled
		// off through its delegate field until a handler of another kind remains.
		StorageHandler h = ((AbstractVolume) volume).getHandler();
		while (h instanceof DelegatingHandler) {
			h = ((DelegatingHandler) h).delegate;
		}
		return h;
	}
	
	/**
	 * Forwards each StorageHandler method to delegate with the same arguments and returns its
	 * result. isLink, getMetaData, toFile and toDirectory are not overridden, so the interface
	 * defaults apply instead of the delegate's versions: isLink throws
	 * UnsupportedOperationException and getMetaData returns null.
	 */
	protected static class DelegatingHandler implements StorageHandler {

		protected final StorageHandler delegate;

		protected DelegatingHandler(StorageHandler delegate) {
			this.delegate = delegate;
		}

		@Override
		public void createDirectories(Path2 path) {
			delegate.createDirectories(path);
		}

		@Override
		public void deleteFile(Path2 path) {
			delegate.deleteFile(path);
		}

		@Override
		public boolean exists(Path2 path) {
			return delegate.exists(path);
		}

		@Override
		public boolean canRead(Path2 path) {
			return delegate.canRead(path);
		}

		@Override
		public boolean canWrite(Path2 path) {
			return delegate.canWrite(path);
		}

		@Override
		public boolean canExecute(Path2 path) {
			return delegate.canExecute(path);
		}

		@Override
		public boolean isDirectory(Path2 path) {
			return delegate.isDirectory(path);
		}

		@Override
		public boolean isFile(Path2 path) {
			return delegate.isFile(path);
		}

		@Override
		public CloseableIterable<Path2> list2(Path2 path) {
			return delegate.list2(path);
		}

		@Override
		public void delete2(Path2 path) {
			delegate.delete2(path);
		}

		@Override
		public void create(Path2 path) {
			delegate.create(path);
		}

		@Override
		public void copyTo(Path2 path, FileObject target, FileObject.CopyOption... options) {
			delegate.copyTo(path, target, options);
		}

		@Override
		public boolean moveTo(Path2 path, FileObject target) {
			return delegate.moveTo(path, target);
		}

		@Override
		public InputStream getInputStream(Path2 path) {
			return delegate.getInputStream(path);
		}

		@Override
		public OutputStream getOutputStream(Path2 path, OutputSink.OpenOption... options) {
			return delegate.getOutputStream(path, options);
		}

		@Override
		public ReadableByteChannel getReadableChannel(Path2 path) {
			return delegate.getReadableChannel(path);
		}

		@Override
		public WritableByteChannel getWritableChannel(Path2 path,
				OutputSink.OpenOption... options) {
			return delegate.getWritableChannel(path, options);
		}

		@Override
		public URI toUri(Path2 path) {
			return delegate.toUri(path);
		}

		@Override
		public URL toUrl(Path2 path, String... args) {
			return this.delegate.toUrl(path, args);
		}

	}

	/**
	 * Passes read, isOpen and close straight through to the wrapped channel; subclasses can
	 * override read to act on the bytes as they pass.
	 */
	protected static class ReadableChannelWrapper implements ReadableByteChannel {

		protected final Logger log = LoggerFactory.getLogger(getClass().getName());
		protected final ReadableByteChannel channel;
		protected ReadableChannelWrapper(ReadableByteChannel channel) {
			this.channel = channel;
		}
		@Override
		public int read(ByteBuffer dst) throws IOException {
			return this.channel.read(dst);
		}

		@Override
		public boolean isOpen() {
			return channel.isOpen();
		}

		@Override
		public void close() throws IOException {
			channel.close();
		}

	}

	/**
	 * Keeps the channel a second time, typed as SeekableByteChannel, so write, position, size and
	 * truncate can be forwarded; both fields refer to the same object, so reading through either
	 * gives the same bytes.
	 */
	protected static class SeekableChannelWrapper extends ReadableChannelWrapper implements SeekableByteChannel {

		protected final SeekableByteChannel seekable;
		protected SeekableChannelWrapper(SeekableByteChannel channel) {
			super(channel);
			this.seekable = channel;
		}

		@Override
		public int read(ByteBuffer dst) throws IOException {
			return this.seekable.read(dst);
		}

		@Override
		public int write(ByteBuffer src) throws IOException {
			return this.seekable.write(src);
		}

		@Override
		public long position() throws IOException {
			return this.seekable.position();
		}

		@Override
		public SeekableByteChannel position(long newPosition)
				throws IOException {
			return this.seekable.position(newPosition);
		}

		@Override
		public long size() throws IOException {
			return this.seekable.size();
		}

		@Override
		public SeekableByteChannel truncate(long size)
				throws IOException {
			return this.seekable.truncate(size);
		}

	}
}
