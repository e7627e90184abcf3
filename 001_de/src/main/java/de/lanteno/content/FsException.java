/*
 * Unchecked exception for file-system failures, with constructors for a message, a cause, both, or
 * neither.
 */
package de.lanteno.content;

public class FsException extends RuntimeException {

    public FsException() {
        super();
    }

    public FsException(String message) {
        super(message);
    }

    public FsException(Throwable cause) {
        super(cause);
    }

    public FsException(String message, Throwable cause) {
        super(message, cause);
    }
}
