/*
 * Track kinds; only MAIN_IMAGE_SEQUENCE is singled out, when the first essence is chosen.
 */
package de.lanteno.media.components.format.imf;

public enum TrackType {
	MAIN_IMAGE_SEQUENCE, MAIN_AUDIO_SEQUENCE
}
