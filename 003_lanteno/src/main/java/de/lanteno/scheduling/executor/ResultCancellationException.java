/*
 * Cancellation exception that can carry the BlockingResult of a cancelled run, so the code that
 * catches it can still wait for a partial value. Without a result holder, both value getters
 * return null at once. With one, they block on the holder, and the timed form throws
 * TimeoutException when the wait runs out.
 */
package de.lanteno.scheduling.executor;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

class ResultCancellationException extends de.lanteno.scheduling.ResultCancellationException {

    private final BlockingResult<?> partialResult;

    ResultCancellationException() {
        partialResult = null;
    }

    ResultCancellationException(String message) {
        super(message);
        partialResult = null;
    }

    ResultCancellationException(String message, BlockingResult<?> result) {
        super(message);
        partialResult = result;
    }

    @Override
    public Object getValue() throws InterruptedException {
        return partialResult == null ? null : partialResult.get();
    }

    @Override
    public Object getValueTimed(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
        return partialResult == null ? null : partialResult.getWithTimeout(timeout, unit);
    }
}
