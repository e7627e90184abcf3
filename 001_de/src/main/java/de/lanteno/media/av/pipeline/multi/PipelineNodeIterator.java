/*
 * Walks a chain of links from its first node along the next references, whichever link it was
 * created from.
 */
package de.lanteno.media.av.pipeline.multi;

import java.util.Iterator;
import java.util.NoSuchElementException;

class PipelineNodeIterator
		implements Iterator<PipelineLink> {
	final PipelineLink start;
	PipelineLink cursor;

	PipelineNodeIterator(PipelineLink start) {
		this.start = start;
		this.cursor = start.first;
	}

	@Override
	public boolean hasNext() {
		return cursor != null;
	}

	public PipelineLink nextNode() {
		if (cursor != null) {
			PipelineLink n = cursor;
			cursor = cursor.next;
			return n;
		} else {
			// Reached once the last link of the chain has been returned.
			throw new NoSuchElementException();
		}
	}

	@Override
	public PipelineLink next() {
		return nextNode();
	}
}
