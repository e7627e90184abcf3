package de.lanteno.content;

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
}
