/*
 * Unchecked error for native calls; throwIfError raises it only for status -1.
 */
package de.lanteno.imageio.turbojpeg;

public class TurboJPEGException extends RuntimeException {
    static void throwIfError(int error) {
        if (error == -1) {
            throw new TurboJPEGException();
        }
    }

}
