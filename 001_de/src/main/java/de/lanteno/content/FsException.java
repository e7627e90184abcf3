package de.lanteno.content;

/**
 * Unchecked failure of a file system operation.
 */
public class FsException extends RuntimeException {

    public FsException() {
        super();
    }

    public FsException(String message) {
        super(message);
    }
}
