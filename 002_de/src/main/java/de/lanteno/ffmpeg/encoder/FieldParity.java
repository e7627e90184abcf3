package de.lanteno.ffmpeg.encoder;

/**
 * How to determine whether YadifFilter assumes that top or bottom lines are first in the
 * yadif filter.
 */
public enum FieldParity {
    TOP_FIELD_FIRST(0),
    BOTTOM_FIELD_FIRST(1),
    /**
     * The value becomes the second yadif argument; -1 requests autodetection.
     */
    AUTODETECT(-1);

    private int value;

    FieldParity(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
