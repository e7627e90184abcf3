package de.lanteno.mediatool.export2;

import de.lanteno.media.components.metadata.DescriptiveMetaData;

import java.time.Instant;

/**
 * The metadata preset chosen for pre-assignment, with the recording time range it applies to. A
 * null marker stands for "no preset".
 */
public class MarkerTimeRange {

    private final DescriptiveMetaData marker;
    private final Instant start;
    private final Instant end;

    public MarkerTimeRange(DescriptiveMetaData marker, Instant start, Instant end) {
        this.marker = marker;
        this.start = start;
        this.end = end;
    }

    public DescriptiveMetaData getMarker() {
        return marker;
    }

    public Instant getStart() {
        return start;
    }

    public Instant getEnd() {
        return end;
    }
}
