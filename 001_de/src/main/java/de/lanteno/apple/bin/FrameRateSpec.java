/*
 * Immutable result of FrameRateResolver. The constructor is package-private, so only code in this
 * package creates instances.
 */
package de.lanteno.apple.bin;

import de.lanteno.media.av.time.TimeBase;

public class FrameRateSpec {

    private final TimeBase rate;
    private final int fps;
    private final boolean ntsc;

    FrameRateSpec(TimeBase rate, int fps, boolean ntsc) {
        super();
        this.rate = rate;
        this.fps = fps;
        this.ntsc = ntsc;
    }

    public TimeBase getRate() {
        return rate;
    }

    public int getFps() {
        return fps;
    }

    public boolean isNtsc() {
        return ntsc;
    }
}
