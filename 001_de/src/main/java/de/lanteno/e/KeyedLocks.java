/*
 * Hands out one ReentrantReadWriteLock per key, created on a cache miss by a LockLoader given this
 * instance. Because the cache holds locks weakly, lockFor returns views whose read and write locks
 * reference both the lock and this instance, keeping them reachable for as long as a caller holds
 * a view.
 */
package de.lanteno.e;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class KeyedLocks<T> implements de.lanteno.locks.KeyedLocks<T> {
    /**
     * Weak values: once nothing else references a key's lock, the entry can be collected, and the
     * next lockFor for that key gets a new lock.
     */
    private final Cache<T, ReentrantReadWriteLock> locks =
            CacheBuilder
                    .newBuilder()
                    .weakValues()
                    .concurrencyLevel(10)
                    .build();
    final boolean fair;

    public KeyedLocks(boolean fair) {
        this.fair = fair;
    }

    @Override
    public ReadWriteLock lockFor(T key) {
        try {
            return pinned(locks.get(key, new LockLoader(this)));

        } catch (ExecutionException e) {
            // Checked exceptions thrown by the loader arrive wrapped; their cause is rethrown
            // unchecked.
            throw new IllegalStateException("Error populating lock cache", e.getCause());
        }
    }

    /** Views of the lock whose read and write locks keep it and this lock source reachable. */
    private ReadWriteLock pinned(final ReentrantReadWriteLock lock) {
        final Lock read = new ReentrantReadWriteLock.ReadLock(lock) {
            private final ReentrantReadWriteLock owner = lock;
            private final KeyedLocks<T> source = KeyedLocks.this;
        };
        final Lock write = new ReentrantReadWriteLock.WriteLock(lock) {
            private final ReentrantReadWriteLock owner = lock;
            private final KeyedLocks<T> source = KeyedLocks.this;
        };
        return new ReadWriteLock() {
            @Override
            public Lock readLock() {
                return read;
            }

            @Override
            public Lock writeLock() {
                return write;
            }
        };
    }
}
