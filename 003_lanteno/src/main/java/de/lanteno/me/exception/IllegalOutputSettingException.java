/*
 * Unchecked exception, carrying only a message, for an unusable output setting.
 */
package de.lanteno.me.exception;

public class IllegalOutputSettingException extends RuntimeException {

    public IllegalOutputSettingException(String message) {
        super(message);
    }
}
