package de.lanteno.ffmpeg.pipeline;

/**
 * getValue gives the integer placed first in the yadif argument.
 */
public enum YadifMode {
    FRAME_FOR_EACH_FRAME(0), FRAME_FOR_EACH_FIELD(1), FRAME_FOR_EACH_FRAME_NO_SPATIAL(2), FRAME_FOR_EACH_FIELD_NO_SPATIAL(3);

    private int value;

    YadifMode(int x) {
        this.value = x;
    }

    public int getValue() {
        return value;
    }
}
