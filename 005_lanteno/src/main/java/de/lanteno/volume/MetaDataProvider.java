package de.lanteno.volume;

import de.lanteno.vfs.Resource;

import java.util.List;

/**
 * BaseEntry only calls getMetaData for types listed in getSupportedTypes.
 */
public abstract interface MetaDataProvider
{
    public abstract List<Class<?>> getSupportedTypes();

    public abstract <T> T getMetaData(Resource paramResource, Class<T> paramClass);
}
