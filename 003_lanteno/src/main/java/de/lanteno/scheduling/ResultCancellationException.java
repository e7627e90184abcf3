/*
 * Cancellation exception that can carry an optional value, which stays null unless the
 * three-argument constructor supplies it.
 */
package de.lanteno.scheduling;

import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ResultCancellationException extends CancellationException {
    private final Object type;

    public ResultCancellationException() {
        this.type = null;
    }

    public ResultCancellationException(String message) {
        super(message);
        this.type = null;
    }

    public ResultCancellationException(String message, Object type) {
        super(message);
        this.type = type;
    }

    public Object getValue() throws InterruptedException {
        return this.type;
    }

    /**
     * Returns the stored value at once; the timeout and unit are not used.
     */
    public Object getValueTimed(long timeout, TimeUnit timeUnit) throws InterruptedException, TimeoutException {
        return this.type;
    }
}
