/*
 * A task like Runnable whose run may throw InterruptedException or InvocationTargetException.
 */
package de.lanteno.base;

import java.lang.reflect.InvocationTargetException;

public interface ThrowingRunnable {

    void run() throws InterruptedException, InvocationTargetException;
}
