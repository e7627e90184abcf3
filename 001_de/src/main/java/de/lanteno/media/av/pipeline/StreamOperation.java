/*
 * Mutable record of one StreamGraph operation: the action, its input and output streams, and their
 * IDs. It does not override equals, so StreamGraph's remove and replace match only the same
 * instance.
 */
package de.lanteno.media.av.pipeline;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import de.lanteno.media.av.streams.Stream2;

class StreamOperation {

    ImmutableList<StreamId> inStreamIDs;

    ImmutableList<StreamId> outStreamIDs;

    ImmutableList<Stream2> inStreams;

    ImmutableList<Stream2> outStreams;

    StreamAction operation;

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("operation", operation)
                .add("inStreamIDs", inStreamIDs)
                .add("outStreamIDs", outStreamIDs)
                .add("inStreams", inStreams)
                .add("outStreams", outStreams)
                .toString();
    }
}
