/*
 * Immutable holder for a single int value set at construction.
 */
package de.lanteno.ffmpeg.packet;

public class Count {

    private final int value;

    public Count(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
