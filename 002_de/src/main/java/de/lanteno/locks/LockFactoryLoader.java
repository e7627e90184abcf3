package de.lanteno.locks;

import java.util.concurrent.Callable;

/**
 * Makeshift instant global factory to sync on specific class/instances.
 * @see de.lanteno.locks.KeyLockFactory
 * @see de.lanteno.locks.KeyedLocks
 * @see de.lanteno.locks.LockFactory
 * @see de.lanteno.locks.LockCreator
 */
class LockFactoryLoader implements Callable<KeyedLocks<?>> {

	final boolean fair;
	final LockFactory owner;

	LockFactoryLoader(LockFactory owner, boolean fair) {
		this.owner = owner;
		this.fair = fair;
	}

	public KeyedLocks<?> createFactory() {
		// Runs only on a cache miss; the fairness flag carries over to every lock of the new
		// factory.
		return new KeyLockFactory<>(fair);
	}

	@Override
	public KeyedLocks<?> call() {
		return createFactory();
	}
}
