/*
 * Typed ContentRecord for a MediaContainer result. Its constructor is package-private, so only
 * this package creates instances.
 */
package de.lanteno.media.components.metadata;

import de.lanteno.content.RegularFile;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.streams.MediaContainer;

public class ContainerResult extends ContentRecord<MediaContainer> {

    ContainerResult(
            RegularFile file,
            MediaContainer result,
            Exception exception,
            DescriptiveMetaData metaData,
            MediaBuffer packetEvent) {
        super(file, result, exception, metaData, packetEvent);
    }
}
