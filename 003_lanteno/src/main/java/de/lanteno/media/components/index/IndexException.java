/*
 * Unchecked exception that carries a cause and optionally a message; its constructors are
 * package-private, so only code in this package can create it.
 */
package de.lanteno.media.components.index;

public class IndexException extends RuntimeException {

    IndexException(String message, Throwable cause) {
        super(message, cause);
    }

    IndexException(Throwable cause) {
        super(cause);
    }
}
