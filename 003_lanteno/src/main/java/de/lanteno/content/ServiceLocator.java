/*
 * Returns an object of the requested type for the given class.
 */
package de.lanteno.content;

public interface ServiceLocator
{

    <T> T getService(Class<T> tClass);

}
