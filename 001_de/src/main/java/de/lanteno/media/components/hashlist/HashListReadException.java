/*
 * Read-side subtype of HashListException; the constructor only forwards message and cause.
 */
package de.lanteno.media.components.hashlist;

class HashListReadException extends HashListException {
    HashListReadException(String message, Throwable cause) {
        super(message, cause);
    }
}
