/*
 * Immutable message for a change that needs the user's confirmation.
 */
package de.lanteno.ui.place;

public class ChangeWarning {
    private final String message;

    public ChangeWarning(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
