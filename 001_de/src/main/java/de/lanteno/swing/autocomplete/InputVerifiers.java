/*
 * Static factories for input verifiers on text components: an unbounded int check, an inclusive
 * int range check and an inclusive float range check.
 */
package de.lanteno.swing.autocomplete;

import javax.swing.InputVerifier;

/**
 * Offers input verifiers
 * 
 */
public class InputVerifiers {

	public static InputVerifier intVerifier() {
		return intRangeVerifier(Integer.MIN_VALUE, Integer.MAX_VALUE);
	}

	public static InputVerifier intRangeVerifier(int minValue, int maxValue) {
		return new IntRangeVerifier(minValue, maxValue);
	}

	public static InputVerifier floatRangeVerifier(float minValue, float maxValue) {
		return new FloatRangeVerifier(minValue, maxValue);
	}
}
