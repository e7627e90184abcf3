package de.lanteno.media.components;

import com.google.common.base.Predicate;

import de.lanteno.media.av.MediaBuffer;

class EveryNthFramePredicate implements Predicate<MediaBuffer> {

	private int skipCounter;

	final VideoFramePipeline owner;

	EveryNthFramePredicate(VideoFramePipeline owner) {
		this.owner = owner;
		skipCounter = 0;
	}

	/**
	 * The check uses the counter before the finally block updates it, so the first frame and then one
	 * frame in frameInterval pass. frameInterval is re-read each time the counter reaches zero.
	 */
	public boolean keepFrame(final MediaBuffer frame) {
		try {
			return skipCounter == 0;
		} finally {
			if (skipCounter == 0) {
				skipCounter = owner.frameInterval - 1;
			} else {
				--skipCounter;
			}
		}
	}

	@Override
	public String toString() {
		return "Using every " + owner.frameInterval;
	}

	@Override
	public boolean apply(final MediaBuffer frame) {
		return keepFrame(frame);
	}
}
