/*
 * A rational time unit held as a long numerator and denominator.
 */
package de.lanteno.me.resource;

public record TimeBase(long numerator, long denominator) {}
