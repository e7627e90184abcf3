/*
 * Names the two field orders, each with a lowercase option string readable within the package.
 */
package de.lanteno.ffmpeg.pipeline;

public enum FieldOrder {
    TOP("top"),
    BOTTOM("bottom");

    final String optionName;

    FieldOrder(String optionName) {
        this.optionName = optionName;
    }
}
