/*
 * Per-reader adaptive state: the end of the last request and a window of recent accesses.
 */
package de.lanteno.readahead;

public class AdaptiveContext implements ReadContext {

    long lastPosition = -1;
    final RecentBlockStats window;

    AdaptiveContext(int windowSize) {
        this.window = new RecentBlockStats(windowSize);
    }

}
