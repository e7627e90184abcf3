/*
 * Checked IOException subtypes for offloading errors, with nested write and read variants so
 * callers can catch every offloading error or only one direction.
 */
package de.lanteno.media.components.hashlist;

import java.io.IOException;

class OffloadingException extends IOException {
    OffloadingException(String message, Throwable cause) {
        super(message, cause);
    }

    static class OffloadingWriteException extends OffloadingException {
        OffloadingWriteException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    static class OffloadingReadException extends OffloadingException {
        OffloadingReadException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
