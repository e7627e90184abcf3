/*
 * Keeps track of reference-counted media buffers through listener callbacks so that leaked ones
 * can be reported on demand. A buffer is recorded when it is created without a source, and removed
 * when it is released; logLeaks then lists whatever is left. A leak check that arrives with a
 * counter still above zero is logged as a warning together with the buffer's history.
 */
package de.lanteno.mediatool;

import de.lanteno.media.codec.LeakChecker;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.codec.MediaBufferListener;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BufferTracker implements MediaBufferListener {
	private final static Logger log = LoggerFactory.getLogger(BufferTracker.class);
	/**
	 * Copy-on-write set, so callbacks can add or remove buffers while logLeaks iterates without a
	 * ConcurrentModificationException.
	 */
	private Set<MediaBuffer> buffers = new CopyOnWriteArraySet<MediaBuffer>();

	@Override
	public void onBufferCopied(MediaBuffer copy, MediaBuffer source) {
		// Only buffers with no source are tracked; copies of an existing buffer are ignored.
		if (source == null) {
			buffers.add(copy);	
		}
	}

	@Override
	public void onBufferReleased(MediaBuffer released) {
		buffers.remove(released);
	}

	@Override
	public void onLeakCheck(LeakChecker release) {
		if (release.counter.getCount() > 0L) {
			log.warn("Finalized buffer with refcount {}, history:\n{}", release.counter.getCount(), release.history);	
		}
		
	}

	public void clear() {
		buffers.clear();
	}

	public void logLeaks() {
		if (!buffers.isEmpty()) {
			log.info("Found {} buffers with non-zero ref-count", buffers.size());
			for (MediaBuffer buffer : buffers) {
				log.info("{}, history:\n{}", buffer, buffer.getHistory());
			}
		} else {
			log.info("No buffers with non-zero ref-count found");
		}
		
	}
}
