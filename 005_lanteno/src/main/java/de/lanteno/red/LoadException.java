package de.lanteno.red;

/**
 * <code>RuntimeException</code> thrown if a File could not be loaded when
 * connecting to the media track/stream. This exception contains an error code
 * in the form of a {@link LoadStatus}.
 */
public class LoadException extends RuntimeException {
    private final LoadStatus status;

    public LoadException(LoadStatus status) {
        super(status.toString());
        this.status = status;
    }

    public LoadStatus getStatus() {
        return this.status;
    }

    /**
     * Throws for every status other than LSClipLoaded. A null status also fails, with a
     * NullPointerException from the constructor's toString call.
     */
    public static void checkStatus(LoadStatus status) {
        if (status != LoadStatus.LSClipLoaded) {
            throw new LoadException(status);
        }
    }
}
