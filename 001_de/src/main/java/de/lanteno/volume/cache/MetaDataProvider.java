/*
 * Supplies metadata of its listed types; volumes pick providers by exact type match.
 */
package de.lanteno.volume.cache;

import de.lanteno.content.Adaptable;

import java.util.List;

public interface MetaDataProvider {
    List<Class<?>> getSupportedTypes();

    <T> T getMetaData(Adaptable a, Class<T> type);
}
