/*
 * Checked exception for the image wrappers; it carries native error text, or no message when
 * checkResult sees a nonzero status.
 */
package de.lanteno.imageio.oiio;

public class ImageIOException extends Exception {

  ImageIOException() {
    super();
  }

  ImageIOException(String message) {
    super(message);
  }

  static void checkResult(int result) throws ImageIOException {
    if (result != 0) {
      throw new ImageIOException();
    }
  }
}
