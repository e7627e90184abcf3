/*
 * Creates the filter for one input track; FilterElement calls it once per selected track at start.
 */
package de.lanteno.media.av.pipeline;

import de.lanteno.media.av.audiomapping.Filter;
import de.lanteno.media.av.info.MediaTrack;

@FunctionalInterface
public interface FilterFactory<S extends MediaTrack> {
  
  Filter createFilter(S t);
  
}
