/*
 * Extends NoConfigElement with a track pair and an attribute holding a FileSource.
 */
package de.lanteno.media.av.pipeline;

import de.lanteno.io.FileSource;
import de.lanteno.media.av.info.TrackPair;
import de.lanteno.attribute.Attribute2;

public interface ProcessorConfig extends NoConfigElement {

  TrackPair getStreamFormat();
  
  Attribute2<FileSource> getDelay();

}
