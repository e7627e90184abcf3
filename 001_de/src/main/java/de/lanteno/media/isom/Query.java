package de.lanteno.media.isom;

/**
 * Condition a box must meet to be returned by the find methods of {@link Box2} and {@link MovieFile}.
 */
public interface Query {

    boolean apply(Box2 box);
}
