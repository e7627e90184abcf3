/*
 * Unchecked exception that carries an NSError and builds its message from it.
 */
package de.lanteno.apple.frameworks.jni.foundation;

import jakarta.annotation.Nonnull;

public class NSErrorException extends RuntimeException {

    private final NSError error;

    public NSErrorException(@Nonnull NSError error) {
        // A description "Not found" with code 4 gives the message "Not found: 4".
        super(NSString.string(error.localizedDescription()) + ": " + error.code());
        this.error = error;
    }

    public NSError getError() {
        return error;
    }
}
