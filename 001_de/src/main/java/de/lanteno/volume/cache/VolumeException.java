/*
 * Checked IOException subtype carrying a message and an optional cause; the MetaDataCache methods
 * declare it.
 */
package de.lanteno.volume.cache;

import java.io.IOException;

public class VolumeException extends IOException {

    public VolumeException(String msg) {
        super(msg);
    }

    public VolumeException(String msg, Throwable throwable) {
        super(msg, throwable);
    }
}
