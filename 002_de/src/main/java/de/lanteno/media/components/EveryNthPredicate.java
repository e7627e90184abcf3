package de.lanteno.media.components;

import com.google.common.base.Predicate;

import de.lanteno.media.codec.MediaBuffer;

/**
 * Frame predicate driven by the usingEvery setting of the extractor.
 */
class EveryNthPredicate implements Predicate<MediaBuffer> {
    private int count;
	final FrameExtractor extractor;

	EveryNthPredicate(FrameExtractor frameExtractor) {
		extractor = frameExtractor;
        this.count = 0;
    }
    
    /**
     * The result uses the count from before the call. The finally block then reloads usingEvery - 1
     * at zero or decrements, and the count starts at 0, so one frame in usingEvery passes.
     */
    public boolean passes(MediaBuffer buf) {
        try {
            return this.count == 0;
        } finally {
            if (this.count == 0) {
                this.count = extractor.usingEvery - 1;
            } else {
                this.count--;
            }
        }
    }
    
    @Override
    public String toString() {
        return "Using every " + extractor.usingEvery;
    }

    @Override
    public boolean apply(MediaBuffer input) {
        return passes(input);
    }
}
