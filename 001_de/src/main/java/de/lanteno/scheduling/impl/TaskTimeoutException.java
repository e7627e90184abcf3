/*
 * Cancellation exception for a task timeout that can still deliver the task's result. When built
 * with a ResultHolder, getValue and getValueTimed wait on it; otherwise both return null at once.
 */
package de.lanteno.scheduling.impl;

import de.lanteno.scheduling.ResultCancellationException;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

class TaskTimeoutException extends ResultCancellationException {

	private final ResultHolder<?> wrapped;

	TaskTimeoutException() {
		this.wrapped = null;
	}

	TaskTimeoutException(String msg) {
		super(msg);
		this.wrapped = null;
	}

	TaskTimeoutException(String msg, ResultHolder<?> wrapped) {
		super(msg);
		this.wrapped = wrapped;
	}

	@Override
	public Object getValue() throws InterruptedException {
		return wrapped != null ? wrapped.awaitResult() : null;
	}

	@Override
	public Object getValueTimed(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
		// timeout and unit are passed straight to the holder, so any TimeoutException comes from
		// its timed wait.
		return wrapped != null ? wrapped.awaitResultTimed(timeout, unit) : null;
	}

}
