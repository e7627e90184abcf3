/*
 * Immutable holder for a single string value.
 */
package de.lanteno.media.components.p2;

public class Key {
    private String value;

    public Key(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
