/*
 * A decoded video frame: picture geometry from Stream2, plus frame type and timing.
 */
package de.lanteno.media.av.stream;

import de.lanteno.media.av.time.RationalTime;

public interface Frame extends Stream2 {

    boolean isKeyFrame();

    FrameType getFrameType();

    RationalTime getPts();

    RationalTime getDuration();

}
