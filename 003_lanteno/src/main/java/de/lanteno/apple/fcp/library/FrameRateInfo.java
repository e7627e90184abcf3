package de.lanteno.apple.fcp.library;

import de.lanteno.media.av.time.Timebase;

/**
 * Result of FrameRateResolver.resolve. It cannot change after construction, and only this package
 * can create it.
 */
public class FrameRateInfo {

    private final Timebase timescale;
    private final int frameRate;
    private final boolean dropFrame;

    FrameRateInfo(Timebase timescale, int frameRate, boolean dropFrame) {
        this.timescale = timescale;
        this.frameRate = frameRate;
        this.dropFrame = dropFrame;
    }

    public Timebase getTimescale() {
        return timescale;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public boolean isDropFrame() {
        return dropFrame;
    }
}
