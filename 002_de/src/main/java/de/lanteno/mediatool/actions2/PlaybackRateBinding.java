/*
 * Binding for a fixed-rate playback action, defaulting to PlaybackRateAction, set directly or from
 * a frame rate.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.mixins.binding.DefaultImplementation;

@DefaultImplementation(PlaybackRateAction.class)
public interface PlaybackRateBinding extends PlayerAction {

    void setRateFromFrameRate(float rate, float frameRate);

    void setRate(float rate);
}
