/*
 * Checked IOException for file-system errors, carrying only a message.
 */
package de.lanteno.content;

import java.io.IOException;

public class FsIoException extends IOException {

    public FsIoException(String message) {
        super(message);
    }
}
