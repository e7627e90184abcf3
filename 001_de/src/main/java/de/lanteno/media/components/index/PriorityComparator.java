/*
 * Orders index requests so that a higher priority number comes first: comparing priority 5 with
 * priority 3 gives a negative result, so 5 sorts ahead.
 */
package de.lanteno.media.components.index;

import java.util.Comparator;

class PriorityComparator implements Comparator<IndexRequest> {
    public int compareByPriority(IndexRequest e1, IndexRequest e2) {
        return new Integer(e2.getPriority()).compareTo(e1.getPriority());
    }

    @Override
    public int compare(IndexRequest e1, IndexRequest e2) {
        return compareByPriority(e1, e2);
    }
}
