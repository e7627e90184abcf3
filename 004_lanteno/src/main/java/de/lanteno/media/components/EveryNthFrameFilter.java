package de.lanteno.media.components;

import com.google.common.base.Predicate;

import de.lanteno.media.av.MediaBuffer;

/**
 * A frame predicate driven by a counter. owner.everyNthFrame is re-read each time the counter
 * restarts.
 */
class EveryNthFrameFilter implements Predicate<MediaBuffer> {
    private int frameCounter;
    final MediaPipeline owner;

    EveryNthFrameFilter(final MediaPipeline owner) {
        this.owner = owner;
        this.frameCounter = 0;
    }

    // Returns true once, then false for the next everyNthFrame - 1 calls, and starts over.
    public boolean shouldKeepFrame(final MediaBuffer buffer) {
        // finally runs after the return value is taken, so the result reflects the counter before
        // the update. With everyNthFrame = 3: keep, drop, drop, keep, and so on.
        try {
            return frameCounter == 0;
        } finally {
            if (frameCounter == 0) {
                frameCounter = owner.everyNthFrame - 1;
            } else {
                frameCounter--;
            }
        }
    }

    @Override
    public String toString() {
        return "Using every " + owner.everyNthFrame;
    }

    @Override
    public boolean apply(final MediaBuffer buffer) {
        return shouldKeepFrame(buffer);
    }
}
