/*
 * Unit of a PullWorker queue bound: number of buffers or milliseconds of duration.
 */
package de.lanteno.media.player;

enum QueueLimit {
	NUM_BUFFERS, DURATION;
}
