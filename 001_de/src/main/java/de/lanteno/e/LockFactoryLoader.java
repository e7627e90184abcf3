package de.lanteno.e;

import java.util.concurrent.Callable;

/**
 * Creates the lock source of a type on its first lookup in LockFactory.
 */
class LockFactoryLoader implements Callable<LockSource<?>> {

    final LockFactory owner;
    final boolean fair;

    LockFactoryLoader(LockFactory owner, boolean fair) {
        this.owner = owner;
        this.fair = fair;
    }

    @Override
    public LockSource<?> call() {
        return new KeyedLocks<>(fair);
    }
}
