/*
 * Unchecked exception raised when no attribute is registered under a requested name.
 */
package de.lanteno.attribute;

public class MissingAttributeException extends RuntimeException {

    public MissingAttributeException(String attributeName) {
        super("no attribute with name "+attributeName);
    }

}
