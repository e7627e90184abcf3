/*
 * Enumerates field handling modes, each carrying a fixed integer code from 0 to 6.
 */
package de.lanteno.ffmpeg.pipeline;

public enum FieldMode {
    MERGE(0), DROP_ODD(1), DROP_EVEN(2), PAD(3), INTERLEAVE_TOP(4), INTERLEAVE_BOTTOM(5), INTERLEAVEX2(6);

    private int value;

    FieldMode(int x) {
        this.value = x;
    }

    public int getValue() {
        return value;
    }
}
