package de.lanteno.media.av.streams;

/**
 * A media object holding two video streams, returned as first and second.
 */
public interface StreamPair extends MediaObject {
    VideoStream getFirst();

    VideoStream getSecond();
}
