/*
 * Matches a StreamId that equals the given stream, is one of its transitive inputs, or appears in
 * its own upstream chain.
 */
package de.lanteno.media.av.pipeline;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;

class RelatedPredicate implements Predicate<StreamId> {

    private ImmutableList<Predicate<StreamId>> predicates;
    final private StreamId stream;

    RelatedPredicate(StreamId stream) {
        this.stream = stream;
        ImmutableList.Builder<Predicate<StreamId>> builder = ImmutableList.builder();
        builder.add(StreamUtils.cyclePredicate(stream));
        builder.add(StreamUtils.upstreamOf(stream));
        builder.add(Predicates.equalTo(stream));
        predicates = builder.build();
    }

    /**
     * Predicates.or tests the predicates in list order and stops at the first match, so the cycle
     * test runs first.
     */
    public boolean matches(StreamId otherStream) {
        return Predicates.or(predicates).apply(otherStream);
    }

    @Override
    public boolean apply(StreamId stream) {
        return matches(stream);
    }
}
