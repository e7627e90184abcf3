/*
 * An unchecked exception for a failed delivery that also carries the list of source files
 * involved. Each constructor stores that list as given, alongside a message, a cause or both.
 */
package de.lanteno.mediatool.delivery;

import de.lanteno.content.RegularFile;

import java.util.List;

public class DeliveryException extends RuntimeException {

    private final List<RegularFile> keys;

    public DeliveryException(String message, List<RegularFile> keys) {
        super(message);
        this.keys = keys;
    }

    public DeliveryException(Throwable cause, List<RegularFile> keys) {
        super(cause);
        this.keys = keys;
    }

    public DeliveryException(String message, Throwable cause, List<RegularFile> keys) {
        super(message, cause);
        this.keys = keys;
    }

    public List<RegularFile> getKeys() {
        return keys;
    }
}
