package de.lanteno.media.av.streams;

import de.lanteno.media.av.time.TimeValue;

/**
 * Groups an audio frame's sample count, its sample sizes and the duration to trim.
 */
public interface ChunkIndex {
    long getNumSamples();

    long[] getSampleSizes();

    TimeValue getTrimDuration();
}
