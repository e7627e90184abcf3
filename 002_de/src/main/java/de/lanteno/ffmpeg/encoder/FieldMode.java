/*
 * Enumerates seven field-handling modes, each carrying a fixed integer from 0 to 6 that getValue
 * returns.
 */
package de.lanteno.ffmpeg.encoder;

/**
 * Field handling modes with their numeric values.
 *
 */
public enum FieldMode {
    MERGE(0),
    DROP_ODD(1),
    DROP_EVEN(2),
    PAD(3),
    INTERLEAVE_TOP(4),
    INTERLEAVE_BOTTOM(5),
    INTERLEAVEX2(6);

    private int value;

    FieldMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
