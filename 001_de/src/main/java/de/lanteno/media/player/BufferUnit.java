/*
 * Selects whether a queue limit counts buffers or milliseconds of duration.
 */
package de.lanteno.media.player;

enum BufferUnit {
	NUM_BUFFERS,
	DURATION
}
