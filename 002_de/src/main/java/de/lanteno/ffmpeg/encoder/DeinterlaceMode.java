package de.lanteno.ffmpeg.encoder;

/**
 * Determines whether to send each frame or field to the next stage (if it is an interlaced stream).
 */
public enum DeinterlaceMode {
    FRAME_FOR_EACH_FRAME(0),
    FRAME_FOR_EACH_FIELD(1),
    FRAME_FOR_EACH_FRAME_NO_SPATIAL(2),
    FRAME_FOR_EACH_FIELD_NO_SPATIAL(3);

    private int value;

    /**
     * The value becomes the first yadif argument, for example 1 in "yadif=1:0".
     */
    DeinterlaceMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
