/*
 * Unchecked exception wrapping a cause, constructible only from within this package.
 */
package de.lanteno.media.components.index;

public class MappingException extends RuntimeException {

    MappingException(String message, Throwable throwable) {
        super(message, throwable);
    }

    MappingException(Throwable throwable) {
        super(throwable);
    }
}
