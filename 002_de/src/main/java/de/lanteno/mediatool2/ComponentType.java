/*
 * Two component kinds, each carrying a lower-case string that getValue returns.
 */
package de.lanteno.mediatool2;

public enum ComponentType {
    CONTROLLER("controller"),
    VIEW("view");

    private final String v;

    private ComponentType(String v) {
        this.v = v;
    }

    public String getValue() {
        return v;
    }
}
