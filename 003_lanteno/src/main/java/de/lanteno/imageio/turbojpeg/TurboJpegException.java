/*
 * Unchecked exception raised when a libjpeg-turbo call fails, with checkResult turning a -1 status
 * into a throw.
 */
package de.lanteno.imageio.turbojpeg;

public class TurboJpegException extends RuntimeException {

  /**
   * Only -1 counts as failure; zero and every other value return normally.
   */
  static void checkResult(int result) {
    if (result == -1) {
      throw new TurboJpegException();
    }
  }

}
