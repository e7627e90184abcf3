/*
 * Checked exception the extraction task throws, carrying the underlying failure as cause.
 */
package de.lanteno.media.components.metadata;

public class ExtractionException extends Exception
{

    public ExtractionException(String message)
    {
        super(message);
    }

    public ExtractionException(String message, Throwable cause)
    {
        super(message, cause);
    }

}
