/*
 * Passes one value from a publishing thread to any number of waiting readers. publish stores the
 * value and only then releases a one-count latch. get blocks until that release, and
 * getWithTimeout blocks up to a limit, so a reader that gets past the latch sees the published
 * value.
 */
package de.lanteno.scheduling.executor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

public class BlockingResult<T> {
    private CountDownLatch latch = new CountDownLatch(1);
    private volatile AtomicReference<T> value = new AtomicReference<T>();

    public T get() throws InterruptedException {
        latch.await();
        return value.get();
    }

    public T getWithTimeout(final long timeout, final TimeUnit unit)
            throws InterruptedException, TimeoutException {
        final boolean waitedAll = latch.await(timeout, unit);
        if (waitedAll) {
            return value.get();
        }
        throw new TimeoutException();
    }

    public void publish(T element) {
        value.set(element);
        latch.countDown();
    }

}
