/*
 * One-shot result handoff: waiters block on a latch of one until setResult stores the value and
 * counts down. After that, every await returns the stored value at once.
 */
package de.lanteno.scheduling.impl;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

public class ResultHolder<T> {
	private CountDownLatch ready = new CountDownLatch(1);
	private volatile AtomicReference<T> result = new AtomicReference<T>();

	public T awaitResult() throws InterruptedException {
		ready.await();
		return result.get();
	}

	public T awaitResultTimed(final long timeout, final TimeUnit unit)
			throws InterruptedException, TimeoutException {
		final boolean isReady = ready.await(timeout, unit);
		if (!isReady) {
			// A timeout throws rather than returning null, so a null result stays distinguishable
			// from no result.
			throw new TimeoutException();
		}
		return result.get();
	}

	public void setResult(final T value) {
		result.set(value);
		ready.countDown();
	}
}
