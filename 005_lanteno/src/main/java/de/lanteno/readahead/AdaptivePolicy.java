/*
 * Read-size policy that exposes its threshold, window size and block size cap.
 */
package de.lanteno.readahead;

public interface AdaptivePolicy extends ReadSizePolicy {

    float getThreshold();
    int getWindowSize();
    int getMaxBlockSize();

}
