/*
 * Unchecked error raised when an attribute set has no attribute with the requested name.
 */
package de.lanteno.attribute;

public class AttributeNotFoundException extends RuntimeException {

	public AttributeNotFoundException(String attributeName) {
		super("no attribute with name " + attributeName);
	}
	
}
