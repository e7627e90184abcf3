/*
 * Exposes a Lock as a Lease. tryAcquire uses tryLock without waiting and release unlocks, so
 * release belongs only after a successful tryAcquire.
 */
package de.lanteno.mediatool.util;

import de.lanteno.scheduling.Lease;

import java.util.concurrent.locks.Lock;

public class LockHandle implements Lease {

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
