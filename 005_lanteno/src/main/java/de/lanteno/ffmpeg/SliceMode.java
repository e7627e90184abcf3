package de.lanteno.ffmpeg;

/**
 * Enum holding the possible slice modes with their numeric values.
 */
public enum SliceMode {
    /**
     * no paralelization
     */
    NONE(0),
    /**
     * spatial paralelization
     */
    SPATIAL(1),

    /**
     * temporal paralelization
     */
    TEMPORAL(2),

    /**
     * automatic mode
     */
    AUTO(3) //
    ;

    /**
     * The number is stored explicitly, so reordering the constants never changes the value sent.
     */
    private final int value;

    SliceMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
