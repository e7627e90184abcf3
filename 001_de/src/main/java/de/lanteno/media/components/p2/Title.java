/*
 * Immutable holder for a single string value.
 */
package de.lanteno.media.components.p2;

public class Title {
    private String value;

    public Title(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
