package de.lanteno.media.components.filecatalyst;

/**
 * Where the temporary transfer name goes; getValue is the code the client takes.
 */
public enum TempNamePosition {

    /**
     * File gets temporary prefix
     */
    PREFIX(0),

    /**
     * File gets temporary suffix
     */
    SUFFIX(1);

    private int value;

    TempNamePosition(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
