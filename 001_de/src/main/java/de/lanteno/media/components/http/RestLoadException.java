/*
 * Checked exception that RestClient.execute throws, wrapping the cause, for any failure other than
 * a RestResponseException or an unknown-host or connect error; the constructors mirror those of
 * Exception.
 */
package de.lanteno.media.components.http;

public class RestLoadException extends Exception {

    public RestLoadException() {
    }

    public RestLoadException(String message) {
        super(message);
    }

    public RestLoadException(String message, Throwable cause) {
        super(message, cause);
    }

    public RestLoadException(Throwable cause) {
        super(cause);
    }

    public RestLoadException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
