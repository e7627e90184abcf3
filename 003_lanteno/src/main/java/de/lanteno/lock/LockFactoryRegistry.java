/*
 * Hands out read-write locks per key, grouped into one factory per key class. Both factories and
 * locks live in Guava caches with weak values, so an entry lasts only while something strongly
 * references it. The views returned by lockFor pin their lock and factory, so equal keys keep
 * resolving to the same lock while a caller holds a view.
 */
package de.lanteno.lock;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class LockFactoryRegistry
{
  private final Cache<Class<?>, LockFactory<?>> factories = CacheBuilder.newBuilder().weakValues().build();

  public <T> LockFactory<T> factoryFor(Class<T> type)
  {
    // Factories created through this method always use unfair locks.
    return cachedFactory(type, false);
  }

  @SuppressWarnings("unchecked")
  private <T> LockFactory<T> cachedFactory(final Class<T> type, final boolean fair)
  {
    try
    {
      // Cache.get with a loader creates one factory per class even under concurrent calls; a
      // loader failure arrives as an ExecutionException.
      return (LockFactory<T>) factories.get(type, new Callable<LockFactory<?>>() {
        @Override
        public LockFactory<?> call()
        {
          return new KeyedLockFactory<T>(fair);
        }
      });
    }
    catch (ExecutionException e)
    {
      throw new IllegalStateException("Error populating lock factory cache", e.getCause());
    }
  }

  private static class KeyedLockFactory<T> implements LockFactory<T>
  {
    /**
     * Weak values let an unused lock be collected. Until then, every equal key gets the same lock
     * instance.
     */
    private final Cache<T, ReentrantReadWriteLock> locks = CacheBuilder.newBuilder()
        .weakValues()
        .concurrencyLevel(10)
        .build();
    private final boolean fair;

    public KeyedLockFactory(boolean fair)
    {
      this.fair = fair;
    }

    @Override
    public ReadWriteLock lockFor(T id)
    {
      try
      {
        return pinned(locks.get(id, new Callable<ReentrantReadWriteLock>() {
          @Override
          public ReentrantReadWriteLock call()
          {
            return new ReentrantReadWriteLock(fair);
          }
        }));
      }
      catch (ExecutionException e)
      {
        throw new IllegalStateException("Error populating lock cache", e.getCause());
      }
    }

    /** Views of the lock whose read and write locks keep it and this factory reachable. */
    private ReadWriteLock pinned(final ReentrantReadWriteLock lock)
    {
      // ReadLock's constructor does not keep the lock object itself, so these fields hold the lock
      // and the factory. Without them, both could be collected while a view is in use, and a later
      // lockFor would build a different lock for the same key.
      final Lock read = new ReentrantReadWriteLock.ReadLock(lock) {
        private final ReentrantReadWriteLock owner = lock;
        private final KeyedLockFactory<T> factory = KeyedLockFactory.this;
      };
      final Lock write = new ReentrantReadWriteLock.WriteLock(lock) {
        private final ReentrantReadWriteLock owner = lock;
        private final KeyedLockFactory<T> factory = KeyedLockFactory.this;
      };
      // Each view hands out the same read and write lock objects every time.
      return new ReadWriteLock() {
        @Override
        public Lock readLock()
        {
          return read;
        }

        @Override
        public Lock writeLock()
        {
          return write;
        }
      };
    }
  }

}
