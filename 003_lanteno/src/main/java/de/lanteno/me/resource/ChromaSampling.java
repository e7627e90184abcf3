/*
 * Chroma subsampling schemes, serialized through @JsonValue as strings such as "4:2:2".
 */
package de.lanteno.me.resource;

import com.fasterxml.jackson.annotation.JsonValue;

import de.lanteno.media.av.PixelFormat;

@SuppressWarnings("unused")
public enum ChromaSampling {
    C410("4:1:0"),
    C411("4:1:1"),
    C420("4:2:0"),
    C422("4:2:2"),
    C444("4:4:4");

    private final String stringValue;

    ChromaSampling(String stringValue) {
        this.stringValue = stringValue;
    }

    /**
     * Tests the pixel format's string form for "410", "411", "420", "422" and "444" in that order
     * and returns the first match. It returns null when none appears, so callers must handle null.
     */
    public static ChromaSampling of(PixelFormat pixelFormat) {
        return switch (pixelFormat.toString()) {
            case String s when s.contains("410") -> C410;
            case String s when s.contains("411") -> C411;
            case String s when s.contains("420") -> C420;
            case String s when s.contains("422") -> C422;
            case String s when s.contains("444") -> C444;
            default -> null;
        };
    }

    @JsonValue
    public String getStringValue() {
        return stringValue;
    }
}
