/*
 * The four timecode groups a step action can change, from hours down to frames.
 */
package de.lanteno.media.widgets;

enum TimecodeUnit {
	HOURS,
	MINUTES,
	SECONDS,
	FRAMES
}
