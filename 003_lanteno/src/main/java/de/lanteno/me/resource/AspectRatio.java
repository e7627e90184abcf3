/*
 * Width and height pair that Jackson also writes with a computed decimal value and a display name,
 * both marked as JSON properties.
 */
package de.lanteno.me.resource;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.lanteno.me.json.DoubleSerializer;

import tools.jackson.databind.annotation.JsonSerialize;

public record AspectRatio(
        int width,
        int height
) {
    public static final double DECIMAL_ASPECT_RATIO_TOLERANCE = 0.03;

    @JsonSerialize(using = DoubleSerializer.class)
    @JsonProperty("decimal")
    public double decimal() {
        // Zero height is rejected explicitly; without this check the double division would yield
        // Infinity or NaN.
        if (height == 0) {
            throw new ArithmeticException("Height cannot be 0");
        }

        return (double) width / (double) height;
    }

    @JsonProperty("name")
    public String name() {
        // A ratio within 0.03 of a known value gets its name. For example, 2048x858 gives 2.387,
        // within 0.003 of 2.39, so the name is "2.39:1". 1920x1080 gives 1.778, which matches
        // none, so the name is "1920:1080", left unreduced.
        final float ratio = (float) width / (float) height;

        // some known, common aspect ratios
        // 1.85:1 Flat
        if (Math.abs(ratio - 1.85) < DECIMAL_ASPECT_RATIO_TOLERANCE) {
            return "1.85:1";
        }

        // 2.39:1 widescreen / CinemaScope
        if (Math.abs(ratio - 2.39) < DECIMAL_ASPECT_RATIO_TOLERANCE) {
            return "2.39:1";
        }

        // 2.76:1 Ultra Panavision
        if (Math.abs(ratio - 2.76) < DECIMAL_ASPECT_RATIO_TOLERANCE) {
            return "2.76:1";
        }

        // all other ratios are given as width:height
        return this.width + ":" + this.height;
    }
}
