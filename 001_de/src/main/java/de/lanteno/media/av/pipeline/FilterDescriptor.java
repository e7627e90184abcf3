/*
 * A Source that also reports the StreamPair it describes.
 */
package de.lanteno.media.av.pipeline;

import de.lanteno.media.av.streams.StreamPair;

public interface FilterDescriptor extends Source {
    StreamPair getDescriptor();
}
