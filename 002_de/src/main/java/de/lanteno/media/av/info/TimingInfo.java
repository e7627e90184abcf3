/*
 * Groups a time value, an array of offsets and a rate.
 */
package de.lanteno.media.av.info;

import de.lanteno.media.av.common.Timestamp2;

public interface TimingInfo {

    long getTime();
    
    long[] getOffsets();

    Timestamp2 getRate();
}
