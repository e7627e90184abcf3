package de.lanteno.media.player;

import de.lanteno.base.Disposable;
import de.lanteno.media.av.BufferSink;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.streams.VideoStream;

/**
 * Common base interface for pipeline elements that consume the buffers
 * of a stream.
 *
 */
public interface StreamSink extends Disposable, BufferSink {

	/**
	 * Returns the stream associated with this stream sink.
	 * @return the stream associated with this stream sink
	 */
	public VideoStream getStream();
	
	/**
	 * Pushes the given buffer into this stream sink.
	 * @param buffer the buffer to push
	 */
	@Override
	public void pushBuffer(MediaBuffer buffer);
	
	/**
	 * Provides access to the underlying implementation of this stream sink.
	 * @param cls the target class (this is the return type)
	 * @return the underlying implementation (can be the class itself)
	 */
	public <T> T unwrap(Class<T> cls);
	
}
