/*
 * Adapts delta entries to a Guava Function so IndexSegment.toString can turn each one into a line
 * of text through Iterables.transform.
 */
package de.lanteno.media.av.mxf;

import com.google.common.base.Function;

class DeltaEntryDescriber implements Function<DeltaEntry, String> {

    final IndexSegment segment;

    DeltaEntryDescriber(IndexSegment indexSegment) {
        this.segment = indexSegment;
    }

    public String describeEntry(DeltaEntry entry) {
        return entry.formatFields();
    }

    @Override
    public String apply(DeltaEntry input) {
        return describeEntry(input);
    }
}
