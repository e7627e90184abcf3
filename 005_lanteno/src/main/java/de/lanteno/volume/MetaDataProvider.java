/*
 * Source of metadata objects for the classes it lists; BaseEntry matches requests against that
 * list exactly.
 */
package de.lanteno.volume;

import de.lanteno.content.Adaptable;

import java.util.List;

public abstract interface MetaDataProvider
{
    public abstract List<Class<?>> getSupportedTypes();

    public abstract <T> T getMetaData(Adaptable paramResource, Class<T> paramClass);
}
