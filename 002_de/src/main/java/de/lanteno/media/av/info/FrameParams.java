package de.lanteno.media.av.info;

import de.lanteno.media.av.common.Timestamp2;

/**
 * Per-frame parameters: colour settings plus field order, picture type and timestamps.
 */
public interface FrameParams extends ColorParams {

    boolean isTopFieldFirst();

    PictureType getPictureType();

    Timestamp2 getPts();

    Timestamp2 getDts();
}
