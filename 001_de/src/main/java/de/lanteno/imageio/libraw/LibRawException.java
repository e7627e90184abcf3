/*
 * Signals a failed native decoder call; checkResult throws it for any nonzero return code and lets
 * 0 pass.
 */
package de.lanteno.imageio.libraw;

public class LibRawException extends Exception {

    static void checkResult(int errorCode)
        throws LibRawException
    {
        if (errorCode != 0) {
            throw new LibRawException();
        }
    }

}
