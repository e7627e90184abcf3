package de.lanteno.g.cache;

import de.lanteno.content.cache.ReadAheadPolicy;
import de.lanteno.content.InputSource2;

/**
 * Access to an instance's read-ahead behavior.
 */
public interface ReadAheadable extends InputSource2 {

    /**
     * Policy that currently decides how far reads look ahead of the requested position.
     */
    ReadAheadPolicy getPolicy();

    /**
     * Override the current read ahead policy with the given one and return the new instance.
     *
     * @param policy A new instance of a {@link ReadAheadPolicy} to override the current one.
     * @return A new instance with the given policy set. This should never copy all underlying
     * read ahead data from the current instance. Depending on the implementation, I/O might currently be active
     * and be cancelled when the current instance's policy swaps.
     */
    ReadAheadable withPolicy(ReadAheadPolicy policy);

    /**
     * Reset the current instance by discarding any open resources, cancel open I/O and clear caches as required.
     *
     * @return Instance of the object in a clean state.
     */
    ReadAheadable reset();

}
