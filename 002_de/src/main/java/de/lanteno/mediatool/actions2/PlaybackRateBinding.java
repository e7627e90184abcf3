package de.lanteno.mediatool.actions2;

import de.lanteno.inject.annotation.ImplementedBy;

/**
 * Injection binding whose implementation is supplied by PlaybackRateAction.
 */
@ImplementedBy(PlaybackRateAction.class)
public interface PlaybackRateBinding extends PlayerAction {

    void setRateFromFrameRate(float rate, float frameRate);

    void setRate(float rate);
}
