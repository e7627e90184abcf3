package de.lanteno.mediatool.util;

import de.lanteno.scheduling.Constraint;

import java.util.concurrent.locks.Lock;

/**
 * Presents a Lock as a Constraint. tryLock never blocks. Call unlock only after tryLock returned
 * true.
 */
public class TryLockAdapter implements Constraint {

    private Lock lock;

    protected TryLockAdapter(Lock lock) {
        this.lock = lock;
    }

    @Override
    public boolean tryLock() {
        return lock.tryLock();
    }

    @Override
    public void unlock() {
        lock.unlock();
    }
}
