/*
 * Converts a value into an instance of the requested target type.
 */
package de.lanteno.base;

public interface ObjectAdapter {
	public abstract <T> T convert(final Object value, final Class<T> targetType);
}
