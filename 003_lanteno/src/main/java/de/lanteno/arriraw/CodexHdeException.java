/*
 * Turns CodexHDE status codes into exceptions: check throws for any nonzero code.
 */
package de.lanteno.arriraw;

public class CodexHdeException extends RuntimeException {

    public CodexHdeException(int errorCode) {
        super("CodexHDE error: " + errorCode);
    }

    public static void check(int errorCode) {
        if (errorCode != 0)
            throw new CodexHdeException(errorCode);
    }
}
