/*
 * Orders stage and total pairs by the Long total alone, ascending, so the selector's queue polls
 * the stage with the smallest accumulated duration; equal totals have no set order.
 */
package de.lanteno.ffmpeg.encoder;

import de.lanteno.base.Pair;

import java.util.Comparator;

class TimestampComparator implements Comparator<Pair<FilterStage, Long>> {

    final PriorityStreamSelector owner;
    
    TimestampComparator(PriorityStreamSelector streamSelector) {
        owner = streamSelector;
    }
    
    public int compareTimestamps(Pair<FilterStage, Long> f, Pair<FilterStage, Long> g) {
        return f.second.compareTo(g.second);
    }
    
    @Override
    public boolean equals(Object obj) {
        return this == obj;
    } 
    
    @Override
    public int compare(Pair<FilterStage, Long> f, Pair<FilterStage, Long> g) {
        return compareTimestamps(f, g);
    }

}
