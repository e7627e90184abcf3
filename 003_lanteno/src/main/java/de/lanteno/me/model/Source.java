/*
 * Pairs a MediaBuffer with an output RationalTime. The from method sets that time from the
 * buffer's getPts value, so input and output time start equal.
 */
package de.lanteno.me.model;

import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.time.RationalTime;

public class Source {

    public final MediaBuffer input;
    public final RationalTime output;

    public Source(MediaBuffer input, RationalTime output) {
        this.input = input;
        this.output = output;
    }

    public static Source from(MediaBuffer extractedFrame) {
        return new Source(extractedFrame, RationalTime.of(extractedFrame.getPts()));
    }
}
