/*
 * Wrapper holding two video tracks, exposed as the first and the second.
 */
package de.lanteno.media.av.info;

public interface TrackPair extends Wrapper {

    VideoTrack getFirst();

    VideoTrack getSecond();
}
