package de.lanteno.mediatool.licensing;

/**
 * Indicates an error in the licensing process.
 */
public class LicenseException extends Exception {

    public LicenseException(String message) {
        super(message);
    }
    /**
     * Keeps the underlying failure as the cause so its stack trace is not lost.
     */
    public LicenseException(String message, Throwable cause) { super(message, cause); }
}
