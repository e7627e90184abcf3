/*
 * Immutable holder for a segment with an id, a start and end instant, and a DescriptiveMetaData
 * category. The constructor checks nothing, so any field may be null and end may lie before start.
 */
package de.lanteno.media.components.metadata;

import java.time.Instant;

public class Segment2 {
    private final String id;
    private final Instant start;
    private final Instant end;
    private final DescriptiveMetaData category;

    public Segment2(String id, Instant start, Instant end, DescriptiveMetaData category) {
        this.id = id;
        this.start = start;
        this.end = end;
        this.category = category;
    }

    public String getId () {
        return id;
    }

    public Instant getStart() {
        return start;
    }

    public Instant getEnd() {
        return end;
    }

    public DescriptiveMetaData getCategory() {
        return category;
    }
}
