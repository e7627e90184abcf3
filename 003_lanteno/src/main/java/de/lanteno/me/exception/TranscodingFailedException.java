/*
 * Unchecked exception for a failed transcode, whose cause Exceptions.extractCause unwraps.
 */
package de.lanteno.me.exception;

public class TranscodingFailedException extends RuntimeException {
    public TranscodingFailedException(String message) {
        super(message);
    }

    public TranscodingFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
