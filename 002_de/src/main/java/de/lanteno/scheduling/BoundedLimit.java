/*
 * Caps concurrent holders at a fixed limit with an atomic counter.
 */
package de.lanteno.scheduling;

import java.util.concurrent.atomic.AtomicInteger;

public class BoundedLimit implements ConcurrencyLimit {

    private final int limit;
    private AtomicInteger count;

    public BoundedLimit(int limit) {
        this.limit = limit;
        count = new AtomicInteger(0);
    }

    @Override
    public boolean tryAcquire() {
        int c = count.incrementAndGet();
        assert c > 0;
        // Increments first and undoes on overflow: with limit 2 and two holders, a third call
        // reaches 3, drops back to 2 and returns false.
        if (c > limit) {
            release();
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void release() {
        int c = count.decrementAndGet();
        assert c >= 0;
    }

}
