/*
 * Unchecked wrapper for transfer failures, built from a cause with an optional message; its
 * constructors are package-private.
 */
package de.lanteno.media.components.index;

public class TransferException extends RuntimeException
{
    TransferException(String message, Throwable cause)
    {
        super(message, cause);
    }

    TransferException(Throwable cause)
    {
        super(cause);
    }
}
