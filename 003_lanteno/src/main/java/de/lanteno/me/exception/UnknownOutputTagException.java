/*
 * Unchecked exception, carrying only a message, for an unrecognised output tag.
 */
package de.lanteno.me.exception;

public class UnknownOutputTagException extends RuntimeException {

    public UnknownOutputTagException(String message) {
        super(message);
    }
}
