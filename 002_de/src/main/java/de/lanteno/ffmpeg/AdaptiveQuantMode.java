/*
 * Pairs each constant with a fixed integer, NONE 0 through AUTO 3, returned by getValue.
 */
package de.lanteno.ffmpeg;

public enum AdaptiveQuantMode {
    NONE(0),
    SPATIAL(1),
    TEMPORAL(2),
    AUTO(3);

    private final int value;

    private AdaptiveQuantMode(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
