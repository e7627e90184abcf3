package de.lanteno.apple.frameworks.audiotoolbox;

/**
 * An audio converter call failed with one of the converter's own errors.
 */
public class AudioConverterException extends RuntimeException {

    private final AudioConverterError error;

    public AudioConverterException(String message, AudioConverterError error) {
        super(message);
        this.error = error;
    }

    public AudioConverterError getError() {
        return error;
    }
}
