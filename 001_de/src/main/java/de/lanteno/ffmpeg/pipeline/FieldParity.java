package de.lanteno.ffmpeg.pipeline;

/**
 * getValue gives the integer placed second in the yadif argument, with -1 for AUTODETECT.
 */
public enum FieldParity {
    TOP_FIELD_FIRST(0), BOTTOM_FIELD_FIRST(1), AUTODETECT(-1);

    private int value;

    FieldParity(int x) {
        this.value = x;
    }

    public int getValue() {
        return value;
    }
}
