package de.lanteno.locks;

import java.util.concurrent.locks.ReadWriteLock;

/**
 * An interface to bundle sync functions with reference types.
 * @param <T> type of class to sync on
 * @see de.lanteno.locks.KeyLockFactory
 * @see de.lanteno.locks.LockFactory
 * @see de.lanteno.locks.LockFactoryLoader
 * @see de.lanteno.locks.LockCreator
 */
public interface KeyedLocks<T> {
	/**
	 * Equal keys must yield the same lock, otherwise callers do not exclude each other.
	 */
	ReadWriteLock lockFor(T key);
}
