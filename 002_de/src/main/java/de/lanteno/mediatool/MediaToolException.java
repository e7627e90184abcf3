package de.lanteno.mediatool;

/**
 * Unchecked, so callers do not have to declare it.
 */
public class MediaToolException extends RuntimeException {

    /**
     * Creates a new MediaToolException with message
     */
    public MediaToolException(final String message) {
        super(message);
    }

    /**
     * Creates a new MediaToolException with message and cause
     */
    public MediaToolException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * Creates a new MediaToolException with cause
     */
    public MediaToolException(final Throwable cause) {
        // With only a cause, the message comes from the cause.
        super(cause);
    }

}
