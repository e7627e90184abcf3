/*
 * Tests whether a StreamId is among the transitive inputs of one fixed stream.
 */
package de.lanteno.media.av.pipeline;

import com.google.common.base.Predicate;

import java.util.ArrayList;
import java.util.List;

class UpstreamPredicate implements Predicate<StreamId> {

    final private StreamId stream;

    private List<StreamId> upstream;

    UpstreamPredicate(StreamId stream) {
        this.stream = stream;
        this.upstream = new ArrayList<>();
        // The upstream list is collected once here, so inputs added later are not seen; isUpstream
        // then scans it linearly.
        StreamUtils.collectUpstream(upstream, this.stream);
    }

    public boolean isUpstream(StreamId otherStream) {
        for (StreamId u : this.upstream) {
            if (u.equals(otherStream)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean apply(StreamId otherStream) {
        return isUpstream(otherStream);
    }
}
