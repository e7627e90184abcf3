/*
 * IOException for transport failures such as connect timeouts in RestClient.
 */
package de.lanteno.media.components.rest;

import java.io.IOException;

public class TransportException extends IOException {

    public TransportException(String message, Throwable cause) {
        super(message, cause);
    }

}
