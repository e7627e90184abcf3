package de.lanteno.locks;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.ExecutionException;

/**
 * Makeshift instant global factory to sync on specific class/instances.
 * @see de.lanteno.locks.KeyLockFactory
 * @see de.lanteno.locks.KeyedLocks
 * @see de.lanteno.locks.LockFactoryLoader
 * @see de.lanteno.locks.LockCreator
 */
public class LockFactory {

	/**
	 * One KeyedLocks per class; weak values let an unused one be collected, after which the same
	 * class gets a fresh one with new locks.
	 */
	private final Cache<Class<?>, KeyedLocks<?>> factoryCache;

	public LockFactory() {
		factoryCache = CacheBuilder.newBuilder()
			.weakValues()
			.build();
	}

	/**
	 * Returns a non-fair {@link KeyedLocks} that will return the same {@link ReadWriteLock} for the same key.
	 * @param type the type of the class to sync on
	 * @param <T> the type of the class to sync on
	 * @return the factory to get the {@link ReadWriteLock} from
	 */
	public <T> KeyedLocks<T> factoryFor(final Class<T> type) {
		// Always non-fair, as this is the only caller of loadFactory.
		return loadFactory(type, false);
	}

	@SuppressWarnings("unchecked")
	private <T> KeyedLocks<T> loadFactory(final Class<T> type, boolean fair) {
		try {
			return (KeyedLocks<T>) factoryCache.get(type, new LockFactoryLoader(this, fair));
		} catch (ExecutionException e) {
			// Unwraps the loader's failure and rethrows it unchecked.
			throw new IllegalStateException("Error populating lock factory cache", e.getCause());
		}
	}
}
