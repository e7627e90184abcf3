package de.lanteno.g.cache;

import de.lanteno.content.InputSource;

/**
 * Access to an instance's read-ahead behavior.
 */
public interface ReadAheadable extends InputSource {

    /**
     * Policy that currently decides how far reads look ahead of the requested position.
     */
    ReadPolicy getPolicy();

    /**
     * Override the current read ahead policy with the given one and return the new instance.
     *
     * @param policy A new instance of a {@link ReadPolicy} to override the current one.
     * @return A new instance with the given policy set. This should never copy all underlying
     * read ahead data from the current instance. Depending on the implementation, I/O might currently be active
     * and be cancelled when the current instance's policy swaps.
     */
    ReadAheadable withPolicy(ReadPolicy policy);

    /**
     * Reset the current instance by discarding any open resources, cancel open I/O and clear caches as required.
     *
     * @return Instance of the object in a clean state.
     */
    ReadAheadable reset();

}
