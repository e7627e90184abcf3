package de.lanteno.me.resource;

/**
 * JSON form of a long rational: the fraction and its approximate decimal value.
 */
public record LongRationalOutput(long numerator, long denominator, double value) {
}
