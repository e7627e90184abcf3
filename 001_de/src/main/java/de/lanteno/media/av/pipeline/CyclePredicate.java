/*
 * Reports whether a StreamId appears among its own transitive inputs, using the upstream list
 * built by StreamUtils.collectUpstream.
 */
package de.lanteno.media.av.pipeline;

import com.google.common.base.Predicate;

import java.util.ArrayList;
import java.util.List;

class CyclePredicate implements Predicate<StreamId> {

    /**
     * A stream with no inputs yields an empty list, so the result is false.
     */
    public boolean isCyclic(StreamId allegedlyCyclicStream) {
        List<StreamId> upstream = new ArrayList<>();
        StreamUtils.collectUpstream(upstream, allegedlyCyclicStream);
        for (StreamId u : upstream) {
            if (u.equals(allegedlyCyclicStream)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean apply(StreamId allegedlyCyclicStream) {
        return isCyclic(allegedlyCyclicStream);
    }
}
