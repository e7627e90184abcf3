package de.lanteno.media.av.time;

/**
 * Flags are independent; a timecode may carry any combination of them.
 */
public enum TimecodeFlag {
	TC_DROP_FRAME,		// timecode is drop frame; otherwise non-drop
	TC_24_HOUR_MAX,
	TC_NEG_TIMES_OK
}
