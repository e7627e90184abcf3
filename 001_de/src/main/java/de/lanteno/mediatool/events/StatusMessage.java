/*
 * Immutable message made of an optional Swing Icon and text.
 */
package de.lanteno.mediatool.events;

import javax.swing.Icon;

public class StatusMessage {

    private final Icon icon;
    private final String message;

    /**
     * Lets subclasses create an empty message with neither icon nor text.
     */
    protected StatusMessage() {
        this(null, null);
    }

    StatusMessage(Icon icon, String message) {
        this.icon = icon;
        this.message = message;
    }

    public Icon getIcon() {
        return icon;
    }

    public String getMessage() {
        // Missing text is reported as an empty string, so callers never get null here; toString
        // still prints null.
        if(message == null) {
            return "";
        }
        return message;
    }

    @Override
    public String toString() {
        return "StatusMessage [message=" + message + "]";
    }
}
