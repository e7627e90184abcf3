/*
 * Unchecked exception that keeps the URI of an input item that could not be found, optionally with
 * the underlying cause.
 */
package de.lanteno.me.exception;

import java.net.URI;

public class InputItemNotFoundException extends RuntimeException {
    private final URI uri;

    public InputItemNotFoundException(URI uri, String message) {
        super(message);
        this.uri = uri;
    }

    public InputItemNotFoundException(URI uri, Throwable cause, String message) {
        super(message, cause);
        this.uri = uri;
    }

    public URI getUri() {
        return uri;
    }
}
