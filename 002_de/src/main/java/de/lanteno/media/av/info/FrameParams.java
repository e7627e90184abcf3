package de.lanteno.media.av.info;

import de.lanteno.media.av.common.Timestamp2;

/**
 * Per-frame parameters: colour settings plus key-frame flag, picture type, pts and duration.
 */
public interface FrameParams extends ColorParams {

    boolean isKeyFrame();

    PictureType getPictureType();

    Timestamp2 getPts();

    Timestamp2 getDuration();
}
