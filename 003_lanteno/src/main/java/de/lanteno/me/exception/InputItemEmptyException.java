/*
 * Unchecked exception, carrying only a message, for an input item without content.
 */
package de.lanteno.me.exception;

public class InputItemEmptyException extends RuntimeException {
    public InputItemEmptyException(String message) {
        super(message);
    }
}
