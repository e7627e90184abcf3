package de.lanteno.content;

import java.io.IOException;

/**
 * Unchecked failure to read or write a content resource, usually wrapping the IOException that
 * caused it.
 */
public class ResourceException extends RuntimeException {

    public ResourceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ResourceException(Throwable cause) {
        super(cause);
    }

    /** The IOException this exception wraps, or a new one around its cause. */
    public IOException unwrap() {
        return getCause() instanceof IOException ? (IOException) getCause() : new IOException(getCause());
    }
}
