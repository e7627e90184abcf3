/*
 * Unchecked exception for failed metadata extraction. OutputFileResolver throws it when a file
 * cannot become an item, and Exceptions.extractCause unwraps it.
 */
package de.lanteno.me.exception;

public class MetaDataExtractionFailedException extends RuntimeException {

    public MetaDataExtractionFailedException(String message) {
        super(message);
    }

    public MetaDataExtractionFailedException(String message, Throwable cause) {
        super(message, cause);
    }

    public MetaDataExtractionFailedException(Throwable cause) {
        super(cause);
    }
}
