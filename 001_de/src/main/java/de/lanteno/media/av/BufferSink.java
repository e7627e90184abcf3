/*
 * Receives media buffers pushed to it one at a time.
 */
package de.lanteno.media.av;

public interface BufferSink {
	
	public void pushBuffer(MediaBuffer buffer);
}
