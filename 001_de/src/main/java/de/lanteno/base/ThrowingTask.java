package de.lanteno.base;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

/**
 * A task that may fail with I/O, interruption or invocation errors.
 */
public interface ThrowingTask {
    /**
     * Callers must handle these checked exceptions. Unchecked ones propagate as usual.
     */
    void run() throws IOException, InterruptedException, InvocationTargetException;
}
