package de.lanteno.me.resource;

/**
 * A length of media time in seconds.
 */
public record Duration(double seconds) {
}
