/*
 * Adds per-frame data to the video parameters: key-frame flag, frame type, presentation time and
 * duration.
 */
package de.lanteno.media.av.streams;

import de.lanteno.media.av.time.TimeValue;

public interface FrameParameters extends VideoParameters {
    boolean isKeyFrame();

    FrameType getFrameType();

    TimeValue getPts();

    TimeValue getDuration();
}
