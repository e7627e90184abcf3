/*
 * Tracks media buffers for leak reports once start installs it as the global MediaBuffer listener.
 * Copy events without a copy buffer add the source buffer to a live set, and dispose events remove
 * it. logLeaks then reports whatever is still in the set, together with each buffer's history.
 */
package de.lanteno.mediatool;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import de.lanteno.media.av.BufferListener;
import de.lanteno.media.av.LeakChecker;
import de.lanteno.media.av.MediaBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BufferLeakTracker implements BufferListener {
	private static final Logger log = LoggerFactory.getLogger(BufferLeakTracker.class);

	/**
	 * A copy-on-write set, so callbacks from other threads and the iteration in logLeaks do not
	 * conflict.
	 */
	private Set<MediaBuffer> liveBuffers = new CopyOnWriteArraySet<>();

	@Override
	public void onCopy(MediaBuffer buffer, MediaBuffer copyBuffer) {
		// Only a call with a null copyBuffer adds the buffer; calls that pass a copy add nothing.
		if (copyBuffer == null) {
			liveBuffers.add(buffer);
		}
	}

	@Override
	public void onDispose(MediaBuffer buffer) {
		liveBuffers.remove(buffer);
	}

	@Override
	public void onLeak(LeakChecker bufferRef) {
		// A finalized reference holder is logged only while its counter is still above zero.
		if (bufferRef.refCounter.getCount() > 0) {
			log.warn("Finalized buffer with refcount {}, history:\n{}", bufferRef.refCounter.getCount(), bufferRef.history);
		}
	}

	public void clear() {
		liveBuffers.clear();
	}

	/** Registers this tracker as the listener of every media buffer. */
	public void start() {
		MediaBuffer.setListener(this);
	}

	/** Stops tracking; the buffers tracked so far stay until cleared. */
	public void stop() {
		MediaBuffer.setListener(null);
	}

	public void logLeaks() {
		if (!liveBuffers.isEmpty()) {
			log.info("Found {} buffers with non-zero ref-count", liveBuffers.size());
			for (MediaBuffer buffer : liveBuffers) {
				log.info("{}, history:\n{}", buffer, buffer.getHistory());
			}
		} else {
			log.info("No buffers with non-zero ref-count found");
		}
	}

}
