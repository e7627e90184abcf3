/*
 * Names the application icon and holds the string label it carries.
 */
package de.lanteno.mediatool;

public enum AppIcon {
    APP_ICON("app-icon");

    private final String label;

    private AppIcon(final String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
