/*
 * Unchecked exception that keeps the URI of the input in which no video stream was found.
 */
package de.lanteno.me.exception;

import java.net.URI;

public class VideoStreamNotFoundException extends RuntimeException {

    private final URI uri;

    public VideoStreamNotFoundException(URI uri, String message) {
        super(message);
        this.uri = uri;
    }

    public URI getUri() {
        return uri;
    }
}
