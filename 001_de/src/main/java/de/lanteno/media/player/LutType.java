package de.lanteno.media.player;

/**
 * Dimension of a player LUT: a 1D curve per channel, or a 3D colour cube.
 */
public enum LutType {
	LUT_1D,
	LUT_3D
}
