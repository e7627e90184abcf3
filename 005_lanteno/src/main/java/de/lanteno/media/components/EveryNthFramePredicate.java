package de.lanteno.media.components;

import com.google.common.base.Predicate;

import de.lanteno.media.av.Buffer;

class EveryNthFramePredicate implements Predicate<Buffer> {

	/**
	 * Reloaded from owner.everyNthFrame - 1 whenever it reaches zero, when the buffer passes. The
	 * finally block updates it only after the result for this buffer is fixed.
	 */
	private int countdown;
	final FrameExtractor owner;

	EveryNthFramePredicate(FrameExtractor owner) {
		this.owner = owner;
		countdown = 0;
	}

	@Override
	public boolean apply(Buffer input) {
		try {
			boolean result = countdown == 0;
			return result;
		} finally {
			if (countdown == 0) {
				countdown = owner.everyNthFrame - 1;
			} else {
				countdown--;
			}
		}
	}

	@Override
	public String toString() {
		return "Using every " + owner.everyNthFrame;
	}
}
