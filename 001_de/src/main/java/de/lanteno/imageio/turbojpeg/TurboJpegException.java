package de.lanteno.imageio.turbojpeg;

import lombok.SneakyThrows;

/**
 * Thrown when a libjpeg-turbo call reports an error.
 */
public class TurboJpegException extends Exception {

    /**
     * Only -1 counts as failure; SneakyThrows lets callers skip a throws clause.
     */
    @SneakyThrows
    static void checkResult(int errorCode) {
        if (errorCode == -1) {
            throw new TurboJpegException();
        }
    }

}
