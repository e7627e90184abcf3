/*
 * Tracks buffers between acquisition and release so the ones still held can be logged on demand.
 * The acquire and release callbacks edit a CopyOnWriteArraySet, which accepts callbacks from
 * several threads and allows a report to iterate over it at the same time. Finalization is checked
 * separately, against the event's own reference count.
 */
package de.lanteno.mediatool;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import de.lanteno.media.av.Buffer;
import de.lanteno.media.av.BufferFinalizedEvent;
import de.lanteno.media.av.BufferListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BufferLeakDetector implements BufferListener {
	
	private static final Logger LOG = LoggerFactory.getLogger(BufferLeakDetector.class);
	
	private Set<Buffer> buffers = new CopyOnWriteArraySet<>();

	@Override
	public void bufferAcquired(Buffer b, Buffer old) {
		// Only acquisitions reported without a previous buffer are recorded; adding the same
		// buffer twice leaves the set unchanged.
		if (old == null) {
			buffers.add(b);
		}
	}

	@Override
	public void bufferReleased(Buffer b) {
		buffers.remove(b);
	}

	@Override
	public void bufferFinalized(BufferFinalizedEvent e) {
		if (e.refCount.get() > 0) {
			LOG.warn("Finalized buffer with refcount {}, history:\n{}", e.refCount.get(), e.history);
		}
	}
	
	public void clearBuffers() {
		buffers.clear();
	}
	
	public void reportBuffers() {
		if (!buffers.isEmpty()) {
			LOG.info("Found {} buffers with non-zero ref-count", buffers.size());
			for (Buffer b : buffers) {
				LOG.info("{}, history:\n{}", b, b.getHistory());
			}
		} else {
			LOG.info("No buffers with non-zero ref-count found");
		}
	}

}
