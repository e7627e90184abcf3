/*
 * Wraps IndexEntry.describe as a Guava Function so IndexSegment.toString can turn each index entry
 * into a line via Iterables.transform.
 */
package de.lanteno.media.av.mxf;

import com.google.common.base.Function;

class IndexEntryDescriber implements Function<IndexEntry, String> {

    final IndexSegment segment;

    IndexEntryDescriber(IndexSegment indexSegment) {
        this.segment = indexSegment;
    }

    public String describeEntry(IndexEntry entry) {
        return entry.describe();
    }

    @Override
    public String apply(IndexEntry input) {
        return describeEntry(input);
    }
}
