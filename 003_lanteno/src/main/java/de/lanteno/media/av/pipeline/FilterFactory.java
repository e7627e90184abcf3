/*
 * Creates the FrameFilter for one track; FilterElement.prepare calls it once per filtered input
 * track.
 */
package de.lanteno.media.av.pipeline;

import de.lanteno.media.av.filter.FrameFilter;
import de.lanteno.media.av.stream.Track;

@FunctionalInterface
public interface FilterFactory<TYPE extends Track> {
    FrameFilter createFilter(TYPE stream);
}
