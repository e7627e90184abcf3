/*
 * States a playback component reports to its listeners; EOM and EOR are separate end states.
 */
package de.lanteno.media.player;

public enum PlaybackState {
	RUNNING, PAUSED, EOM, EOR;
}
