package de.lanteno.e;

import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Creates the lock of an item on its first lookup; fairness comes from the owning lock source.
 */
class LockLoader implements Callable<ReentrantReadWriteLock> {

    final KeyedLocks<?> owner;

    LockLoader(KeyedLocks<?> owner) {
        this.owner = owner;
    }

    @Override
    public ReentrantReadWriteLock call() {
        return new ReentrantReadWriteLock(owner.fair);
    }
}
