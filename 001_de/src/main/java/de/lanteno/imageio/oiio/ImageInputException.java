/*
 * Raised by ImageInput for native failures, carrying the native error text, or no message when
 * checkResult sees a nonzero code.
 */
package de.lanteno.imageio.oiio;

public class ImageInputException
    extends Exception
{

    ImageInputException() {
        // empty
    }

    ImageInputException(String message) {
        super(message);
    }

    static void checkResult(int errorCode)
        throws ImageInputException
    {
        if (errorCode != 0) {
            throw new ImageInputException();
        }
    }

}
