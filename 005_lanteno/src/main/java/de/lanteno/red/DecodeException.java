package de.lanteno.red;

/**
 * <code>RuntimeException</code> thrown if a stream could not be decoded. This
 * exception contains an error code in the form of a {@link DecodeStatus}.
 */
public class DecodeException extends RuntimeException {
    private final DecodeStatus status;

    public DecodeException(DecodeStatus status) {
        super(status.toString());
        this.status = status;
    }

    public DecodeStatus getStatus() {
        return this.status;
    }

    /**
     * Throws for every status other than DSDecodeOK. A null status also fails, with a
     * NullPointerException from the constructor's toString call.
     */
    public static void checkStatus(DecodeStatus status) {
        if (status != DecodeStatus.DSDecodeOK) {
            throw new DecodeException(status);
        }
    }
}
