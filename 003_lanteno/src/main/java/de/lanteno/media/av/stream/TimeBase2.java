package de.lanteno.media.av.stream;

import de.lanteno.media.av.time.RationalTime;

/**
 * An audio frame's sample count, its sample sizes and the duration to trim.
 */
public interface TimeBase2 {

    long getNumSamples();

    long[] getSampleSizes();

    RationalTime getTrimDuration();

}
