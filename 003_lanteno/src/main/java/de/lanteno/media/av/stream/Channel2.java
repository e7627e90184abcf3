/*
 * A channel with its container format, a main and an alternate video track, and its language list.
 */
package de.lanteno.media.av.stream;

import de.lanteno.media.codec.ContainerFormat;

import java.util.List;

public interface Channel2 extends Extensible {
    ContainerFormat getFormat();

    VideoTrack getMainVideoTrack();

    VideoTrack getAlternateVideoTrack();

    List<String> getLanguages();
}
