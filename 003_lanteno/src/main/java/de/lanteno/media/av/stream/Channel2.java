package de.lanteno.media.av.stream;

import java.util.List;

/**
 * Groups a main and an alternate video track with the channel's languages.
 */
public interface Channel2 extends Extensible {
    VideoTrack getMainVideoTrack();

    VideoTrack getAlternateVideoTrack();

    List<String> getLanguages();
}
