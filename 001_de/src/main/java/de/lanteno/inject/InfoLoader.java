package de.lanteno.inject;

import com.google.common.cache.CacheLoader;

/**
 * Fills Provider2's shared cache with the reflection scan of each class.
 */
class InfoLoader extends CacheLoader<Class<?>, FactoryInfo> {

    @Override
    public FactoryInfo load(Class<?> type) {
        return Provider2.buildFactoryInfo(type);
    }
}
