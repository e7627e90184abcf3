/*
 * Base IOException for hash-list failures, carrying a message and cause.
 */
package de.lanteno.media.components.hashlist;

import java.io.IOException;

class HashListException extends IOException {
    HashListException(String message, Throwable cause) {
        super(message, cause);
    }
}
