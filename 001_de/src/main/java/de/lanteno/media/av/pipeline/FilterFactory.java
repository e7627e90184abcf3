package de.lanteno.media.av.pipeline;

import de.lanteno.media.av.filter.Filter;
import de.lanteno.media.av.streams.Stream2;

/**
 * Creates a {@link Filter} instance for each stream of a filter element.
 *
 */
@FunctionalInterface
public interface FilterFactory<S extends Stream2> {
    /**
     * Called once for each filtered stream while FilterElement links its selectors.
     */
    Filter createFilter(S stream);
}
