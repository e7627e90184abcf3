/*
 * Orders StreamStats by ascending track id of their stream; e.g. track 2 sorts before track 5.
 */
package de.lanteno.media.av.analysis;

import java.util.Comparator;

class ResultIndexComparator implements Comparator<StreamStats> {

    final AnalysisResult owner;

    ResultIndexComparator(AnalysisResult owner) {
        this.owner = owner;
    }

    public int compareIndex(StreamStats first, StreamStats second) {
        return new Integer(first.stream.getTrackId()).compareTo(second.stream.getTrackId());
    }

    @Override
    public int compare(StreamStats o1, StreamStats o2) {
        return compareIndex(o1, o2);
    }
}
