/*
 * Holds one string given at construction; no method changes it afterward.
 */
package de.lanteno.media.components.metadata;

public class Label {
    private String value;

    public Label(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
