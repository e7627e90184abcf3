/*
 * Keeps one KeyedLocks per class, built on a cache miss by a LockFactoryLoader and held weakly, so
 * repeated forClass calls share an instance while a caller still references it; forClass always
 * asks for non-fair locks.
 */
package de.lanteno.e;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import de.lanteno.locks.KeyedLocks;

import java.util.concurrent.ExecutionException;

public class LockFactory {
    private final Cache<Class<?>, KeyedLocks<?>> cache = CacheBuilder.newBuilder().weakValues().build();

    public <T> KeyedLocks<T> forClass(Class<T> clazz) {
        return lookup(clazz, false);
    }

    private <T> KeyedLocks<T> lookup(Class<T> clazz, boolean fair) {
        try {
            @SuppressWarnings("unchecked")
            KeyedLocks<T> cached = (KeyedLocks<T>) cache.get(clazz, new LockFactoryLoader(this, fair));
            return cached;
        } catch (ExecutionException e) {
            throw new IllegalStateException("Error populating lock factory cache", e.getCause());
        }
    }
}
