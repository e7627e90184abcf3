package de.lanteno.media.isom;

import com.google.common.base.Predicate;

/**
 * Predicate used to filter boxes.
 */
public interface BoxPredicate extends Predicate<Box2>, Query {

    @Override
    boolean apply(Box2 box);
}
