package de.lanteno.me.resource;

/**
 * A start point in ticks of the stream's time base and in seconds.
 */
public record StartTime(long ticks, double seconds) {
}
