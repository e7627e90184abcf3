/*
 * Kinds of frame-rate choice that a FrameRateFilterOption can carry.
 */
package de.lanteno.mediatool.browse;

enum FrameRateFilterType {
	ANY, PRESET, CUSTOM
}
