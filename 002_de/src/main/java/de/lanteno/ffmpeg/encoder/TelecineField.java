package de.lanteno.ffmpeg.encoder;

/**
 * The top and bottom field specifier
 *
 * @see de.lanteno.ffmpeg.encoder.Filters#telecine(TelecineField, String)
 */
public enum TelecineField {
    TOP("top"), BOTTOM("bottom");
    /**
     * The text written after first_field= in the telecine arguments.
     */
    final String fieldValue;

    TelecineField(String fieldValue) {
        this.fieldValue = fieldValue;
    }
}
