/*
 * Immutable pair of an icon and a message text. Both may be null, and getMessage hides a null
 * message behind an empty string.
 */
package de.lanteno.mediatool.events;

import javax.swing.Icon;

public class StatusMessage {
    
    private final Icon icon;
    private final String message;
    
    protected StatusMessage() {
        this(null, null);
    }
    
    StatusMessage(Icon icon, String message) {
        this.icon = icon;
        this.message = message;
    }

    /**
     * @return the icon
     */
    public Icon getIcon() {
        return icon;
    }

    /**
     * @return the message
     */
    public String getMessage() {
        // A null message, as left by the protected no-arg constructor, reads as "" here, while
        // toString still prints null.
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
