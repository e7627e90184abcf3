/*
 * Checked exception for a failed player action, carrying a separate detail string next to the
 * message.
 */
package de.lanteno.mediatool.controls;

public class PlayerActionException extends java.lang.Exception {
    private final String detail;

    PlayerActionException(final String message, String detail) {
        super(message);
        this.detail = detail;
    }

    public String getDetail() {
        return detail;
    }
}
