/*
 * Turns native status codes into a checked exception: zero means success and any other value
 * throws.
 */
package de.lanteno.imageio.libraw;

public class LibRawException extends Exception {
    static void checkResult(int result) throws LibRawException {
        if (result != 0) {
            throw new LibRawException();
        }
    }
}
