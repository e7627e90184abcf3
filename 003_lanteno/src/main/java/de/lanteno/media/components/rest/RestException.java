/*
 * Checked exception for REST failures; each constructor forwards to the matching Exception
 * constructor. RestClient wraps unexpected errors from execute in it.
 */
package de.lanteno.media.components.rest;

public class RestException extends Exception {

    public RestException() {
    }

    public RestException(String message) {
        super(message);
    }

    public RestException(String message, Throwable cause) {
        super(message, cause);
    }

    public RestException(Throwable cause) {
        super(cause);
    }

    public RestException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
