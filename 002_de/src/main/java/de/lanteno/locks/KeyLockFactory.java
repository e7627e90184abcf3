package de.lanteno.locks;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Makeshift instant global factory to sync on specific class/instances.
 * @see de.lanteno.locks.KeyedLocks
 * @see de.lanteno.locks.LockFactory
 * @see de.lanteno.locks.LockFactoryLoader
 * @see de.lanteno.locks.LockCreator
 */
class KeyLockFactory<T> implements KeyedLocks<T> {

	/**
	 * Weak values: once no one references a lock it may be dropped, and the same key then gets a
	 * new lock.
	 */
	private final Cache<T, ReentrantReadWriteLock> lockCache;
	final boolean fair;

	public KeyLockFactory(boolean fair) {
		this.lockCache = CacheBuilder.newBuilder()
			.weakValues()
			.concurrencyLevel(10)
			.build();
		this.fair = fair;
	}

	@Override
	public ReadWriteLock lockFor(final T key) {
		try {
			// Keys are matched by equals and hashCode; a null key throws NullPointerException.
			return pinned(lockCache.get(key, new LockCreator(this)));
		} catch (ExecutionException e) {
			throw new IllegalStateException("Error populating lock cache", e.getCause());
		}
	}

	/** Returns views of the lock whose read and write locks keep the cached lock and this factory reachable. */
	private ReadWriteLock pinned(final ReentrantReadWriteLock lock) {
		final Lock read = new ReentrantReadWriteLock.ReadLock(lock) {
			private final ReentrantReadWriteLock owner = lock;
			private final KeyLockFactory<T> source = KeyLockFactory.this;
		};
		final Lock write = new ReentrantReadWriteLock.WriteLock(lock) {
			private final ReentrantReadWriteLock owner = lock;
			private final KeyLockFactory<T> source = KeyLockFactory.this;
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
