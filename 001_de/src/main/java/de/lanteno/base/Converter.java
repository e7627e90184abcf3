/*
 * Contract for converting any object into an instance of the requested class.
 */
package de.lanteno.base;

public interface Converter {
  public <T> T convert(Object obj, Class<T> toType);
}
