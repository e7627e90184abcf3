package de.lanteno.mediatool.util;

import de.lanteno.scheduling.Constraint;

import java.util.concurrent.locks.Lock;

/**
 * Presents a Lock as a Constraint. acquire never blocks. Call release only after acquire returned
 * true.
 */
public class TryLockAdapter implements Constraint {

    private Lock lock;

    protected TryLockAdapter(Lock lock) {
        this.lock = lock;
    }

    @Override
    public boolean acquire() {
        return lock.tryLock();
    }

    @Override
    public void release() {
        lock.unlock();
    }
}
