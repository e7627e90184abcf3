/*
 * Unchecked exception, carrying only a message, for a feature that is not supported.
 */
package de.lanteno.me.exception;

public class UnsupportedFeatureException extends RuntimeException {

    public UnsupportedFeatureException(String message) {
        super(message);
    }
}
