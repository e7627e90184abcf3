package de.lanteno.apple.frameworks.audiotoolbox;

/**
 * An audio converter call failed with a status that is not one of the converter's own errors.
 */
public class AudioConverterStatusException extends RuntimeException {

    private final int status;

    public AudioConverterStatusException(String message, int status) {
        super(message);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
