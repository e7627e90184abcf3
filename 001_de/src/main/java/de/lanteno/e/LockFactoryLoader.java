package de.lanteno.e;

import java.util.concurrent.Callable;

/**
 * Creates the lock source of a type on its first lookup in LockFactory.
 */
class LockFactoryLoader implements Callable<de.lanteno.locks.KeyedLocks<?>> {

    final LockFactory owner;
    final boolean fair;

    LockFactoryLoader(LockFactory owner, boolean fair) {
        this.owner = owner;
        this.fair = fair;
    }

    @Override
    public de.lanteno.locks.KeyedLocks<?> call() {
        return new KeyedLocks<>(fair);
    }
}
