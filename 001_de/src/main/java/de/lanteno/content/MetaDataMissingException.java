package de.lanteno.content;

/**
 * Thrown when an item is asked for metadata of a type that no provider of its volume supplies.
 */
public class MetaDataMissingException extends RuntimeException {

    public MetaDataMissingException(String message) {
        super(message);
    }
}
