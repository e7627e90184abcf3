/*
 * Turns frame pulls from the upstream element into a Java Iterator of data buffers. hasNext pulls
 * ahead and holds one data buffer, releasing every other buffer it pulls. End-of-stream buffers
 * record their track, and iteration ends once every output stream has reported end-of-stream. Each
 * call to iterator starts fresh tracking state but pulls from the same upstream.
 */
package de.lanteno.media.av.pipeline.worker;

import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.pipeline.AbstractPipelineElement;
import de.lanteno.media.av.pipeline.flow.FlowControl;
import de.lanteno.media.av.stream.Track;

import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BufferIterator extends AbstractPipelineElement implements Iterable<MediaBuffer>
{
	private Logger log = LoggerFactory.getLogger(getClass());

	@Override
	public Iterator<MediaBuffer> iterator()
	{
		return new Iterator<MediaBuffer>()
		{
			// Tracks that have delivered end-of-stream; a repeated EOS for a track counts once.
			private Set<Track> seenEos = new HashSet<>();

			// Set once all output streams have ended; after that hasNext stays false without
			// pulling.
			private boolean exhausted;

			// Pulled data buffer not yet handed out by next; hasNext returns true while it is
			// held.
			private MediaBuffer buffer; // look ahead

			@Override
			public boolean hasNext()
			{
				if (exhausted) {
					return false;
				}
				if (buffer != null) {
					return true;
				}
				do {
					buffer = findUpstream().pullFrame();
					log.trace("Next buffer is {}", buffer);
					FlowControl flowControl = buffer.getExtension(FlowControl.class);
					if (flowControl == FlowControl.DATA) {
						return true;
					} else if (flowControl == FlowControl.EOS) {
						Track track = buffer.getExtension(Track.class);
						seenEos.add(track);
						boolean previous = exhausted;
						exhausted = allStreamsEnded();
						log.trace("Got EOS for {}, pipeline eom now {}", track, exhausted);
						if (exhausted != previous) {
							// NOTE: Pipeline is ending
							log.debug("EOS changed to {} by {}", exhausted, buffer);
						}
					}
					// Non-data buffers are released here and never reach the caller.
					buffer.release();
					buffer = null;
				}
				while (!exhausted);
				return false;
			}

			private boolean allStreamsEnded()
			{
				// With streams A and B, an EOS for A alone keeps the loop pulling; an EOS for B as
				// well ends it.
				for (Track stream : getOutputStreams()) {
					if (!seenEos.contains(stream)) {
						return false;
					}
				}
				return true;
			}

			// Hands ownership of the held buffer to the caller and clears the look-ahead so the
			// next hasNext pulls again.
			public MediaBuffer nextBuffer()
			{
				if (hasNext()) {
					MediaBuffer result = buffer;
					buffer = null;
					return result;
				}
				throw new NoSuchElementException("No more elements!");
			}

			@Override
			public final void remove()
			{
				throw new UnsupportedOperationException();
			}

			@Override
			public MediaBuffer next()
			{
				return nextBuffer();
			}
		};
	}
}
