/*
 * Turns native status codes into exceptions: check throws for any nonzero code and puts the code
 * in the message.
 */
package de.lanteno.arriraw;

public class ArriRawException extends RuntimeException {

    public ArriRawException(int errorCode) {
        super("ArriRaw error: " + errorCode);
    }

    public static void check(int errorCode) {
        if (errorCode != 0)
            throw new ArriRawException(errorCode);
    }
}
