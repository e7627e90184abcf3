/*
 * Orders StreamStats ascending by their stream's track id. As a raw Comparator it casts both
 * arguments, so any other type throws ClassCastException.
 */
package de.lanteno.media.av.analysis;

import java.util.Comparator;

class StreamComparator implements Comparator {

    final AnalysisResult owner;

    StreamComparator(AnalysisResult owner) {
        this.owner = owner;
    }


    public int compareByStreamIndex(StreamStats stats1, StreamStats stats2) {
        // Track ids 2 and 5 give a negative result, placing track 2 first.
        return Integer.valueOf(stats1.getStream().getTrackId()).compareTo(stats2.getStream().getTrackId());
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareByStreamIndex((StreamStats) o1, (StreamStats) o2);
    }
}
