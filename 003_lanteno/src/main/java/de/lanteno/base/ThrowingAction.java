/*
 * A parameterless action that may throw I/O, interruption or reflective invocation exceptions.
 */
package de.lanteno.base;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

public interface ThrowingAction {
    public void execute() throws IOException, InterruptedException, InvocationTargetException;
}
