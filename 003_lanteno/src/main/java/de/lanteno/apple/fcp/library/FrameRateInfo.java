/*
 * Immutable holder for a time base, a whole-number frame rate and a drop-frame flag. The
 * package-private constructor means instances are built within this package, as FrameRateResolver
 * does.
 */
package de.lanteno.apple.fcp.library;

import de.lanteno.media.av.time.TimeBase;

public class FrameRateInfo {

    private final TimeBase timescale;
    private final int frameRate;
    private final boolean dropFrame;

    FrameRateInfo(TimeBase timescale, int frameRate, boolean dropFrame) {
        this.timescale = timescale;
        this.frameRate = frameRate;
        this.dropFrame = dropFrame;
    }

    public TimeBase getTimescale() {
        return timescale;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public boolean isDropFrame() {
        return dropFrame;
    }
}
