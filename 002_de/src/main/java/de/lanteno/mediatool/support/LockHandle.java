/*
 * Adapts a Lock to ConcurrencyLimit: tryAcquire takes it without waiting and release unlocks it,
 * so release should only follow a tryAcquire that returned true.
 */
package de.lanteno.mediatool.support;

import de.lanteno.scheduling.ConcurrencyLimit;

import java.util.concurrent.locks.Lock;

public class LockHandle implements ConcurrencyLimit {

    private Lock lock;

    protected LockHandle(Lock lock) {
        this.lock = lock;
    }

    @Override
    public boolean tryAcquire() {
        return lock.tryLock();
    }

    @Override
    public void release() {
        lock.unlock();
    }
}
