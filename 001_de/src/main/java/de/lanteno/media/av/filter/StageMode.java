package de.lanteno.media.av.filter;

/**
 * How a filter delivers its output: one buffer per input (STANDARD), with a delay that is
 * flushed at the end (DELAY), or buffers of its own without input (INSERT).
 */
public enum StageMode {
	STANDARD,
	DELAY,
	INSERT
}
