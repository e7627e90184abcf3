/*
 * Unchecked exception for an input setting that cannot be used. It can carry a message, a cause,
 * or both.
 */
package de.lanteno.me.exception;

public class IllegalInputSettingException extends RuntimeException {

    public IllegalInputSettingException(String message) {
        super(message);
    }

    public IllegalInputSettingException(String message, Throwable cause) {
        super(message, cause);
    }

    public IllegalInputSettingException(Throwable cause) {
        super(cause);
    }
}
