package de.lanteno.locks;

import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Makeshift instant global factory to sync on specific class/instances.
 * @see de.lanteno.locks.KeyLockFactory
 * @see de.lanteno.locks.KeyedLocks
 * @see de.lanteno.locks.LockFactory
 * @see de.lanteno.locks.LockFactoryLoader
 */
class LockCreator implements Callable<ReentrantReadWriteLock> {

	final KeyLockFactory factory;

	LockCreator(KeyLockFactory factory) {
		this.factory = factory;
	}

	public ReentrantReadWriteLock createLock() {
		// Fairness comes from the owning factory, so all its locks share it.
		return new ReentrantReadWriteLock(factory.fair);
	}

	@Override
	public ReentrantReadWriteLock call() {
		return createLock();
	}
}
