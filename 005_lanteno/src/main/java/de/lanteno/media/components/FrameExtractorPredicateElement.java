/*
 * Pipeline filter that pulls buffers from upstream until one satisfies the predicate. It releases
 * every rejected buffer and passes EOS buffers through without testing them.
 */
package de.lanteno.media.components;

import com.google.common.base.Predicate;

import de.lanteno.media.av.Buffer;
import de.lanteno.media.av.pipeline.FilterElement;
import de.lanteno.media.av.pipeline.buffer.BufferType;

class FrameExtractorPredicateElement extends FilterElement {

	final Predicate predicate;
	final FrameExtractor owner;

	FrameExtractorPredicateElement(FrameExtractor owner, Predicate pPredicate) {
		this.predicate = pPredicate;
		this.owner = owner;
	}

	@Override
	protected Buffer produceBuffer() {
		// Looping means each call returns exactly one accepted frame or the EOS marker, so
		// rejected frames never reach later stages.
		while (true) {
			Buffer buffer = upstream().nextBuffer();
			BufferType bufferType = buffer.getAttribute(BufferType.class);
			if (bufferType == BufferType.EOS) {
				return buffer;
			}

			if (predicate.apply(buffer)) {
				owner.log.debug("Returning buffer {} because predicate {} matches", buffer, predicate);
				return buffer;
			} else {
				owner.log.debug("Releasing buffer {} because predicate {} does not match", buffer, predicate);
				buffer.release();
			}
		}
	}

	@Override
	public String toString() {
		return "FrameExtractor predicate element";
	}
}
