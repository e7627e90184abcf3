package de.lanteno.media.av.stream;

import de.lanteno.media.av.time.RationalTime;

/**
 * getStart and getSegments are plain longs; getTimeBase gives the unit to read them in.
 */
public interface TimeBase2 {

    long getStart();

    long[] getSegments();

    RationalTime getTimeBase();

}
