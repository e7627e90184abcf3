/*
 * Computation that produces a result on a SwingWorker thread and may throw any exception.
 */
package de.lanteno.swing.async;

@FunctionalInterface
public interface Task<T>
{
	T get() throws Exception;
}
