/*
 * Write-side subtype of HashListException; the constructor only forwards message and cause.
 */
package de.lanteno.media.components.hashlist;

class HashListWriteException extends HashListException {
    HashListWriteException(String message, Throwable cause) {
        super(message, cause);
    }
}
