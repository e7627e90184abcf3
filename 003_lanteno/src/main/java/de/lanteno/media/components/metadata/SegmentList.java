/*
 * Holds the segment list passed to the constructor, which replaces the initial empty list.
 * getSegments returns that same list reference.
 */
package de.lanteno.media.components.metadata;

import java.util.ArrayList;
import java.util.List;

public class SegmentList {
    private List<Segment2> segments = new ArrayList<Segment2>();

    public SegmentList(List<Segment2> segments) {
        this.segments = segments;
    }

    public List<Segment2> getSegments() {
        return segments;
    }
}
