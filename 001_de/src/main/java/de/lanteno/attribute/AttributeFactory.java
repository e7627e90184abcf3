/*
 * Builds AttributeImpl instances so callers need only the Attribute2 interface.
 */
package de.lanteno.attribute;

public class AttributeFactory {

	public static <T> Attribute2<T> create(String name, T value, boolean immutable, Class<? super T> type, AttributeSet2 container) {
		return new AttributeImpl<T>(name, value, immutable, type, container);
	}
	
}
