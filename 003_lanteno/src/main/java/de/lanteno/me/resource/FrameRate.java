package de.lanteno.me.resource;

/**
 * A frame rate as readable quantity ("25", "29.97") and as exact fraction.
 */
public record FrameRate(String quantity, long numerator, long denominator) {
}
