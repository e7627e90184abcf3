/*
 * Factory methods for the StreamId predicates, plus the upstream walk they share.
 */
package de.lanteno.media.av.pipeline;

import com.google.common.base.Predicate;

import java.util.List;

class StreamUtils {

    static Predicate<StreamId> upstreamOf(StreamId streamId) {
        return new UpstreamPredicate(streamId);
    }

    /**
     * The argument is unused; the returned predicate tests whichever stream is later passed to
     * apply.
     */
    static Predicate<StreamId> cyclePredicate(StreamId streamId) {
        return new CyclePredicate();
    }

    static Predicate<StreamId> relatedPredicate(StreamId streamId) {
        return new RelatedPredicate(streamId);
    }

    /**
     * Depth-first walk over the inputs; an ID reachable along two paths is added twice.
     */
    static void collectUpstream(List<StreamId> upstream, StreamId streamId) {
        for (StreamId v : streamId.getInputs()) {
            upstream.add(v);
            collectUpstream(upstream, v);
        }
    }

}
