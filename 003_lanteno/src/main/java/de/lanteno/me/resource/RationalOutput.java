package de.lanteno.me.resource;

/**
 * JSON form of an int rational: the fraction and its approximate decimal value.
 */
public record RationalOutput(int numerator, int denominator, float value) {
}
