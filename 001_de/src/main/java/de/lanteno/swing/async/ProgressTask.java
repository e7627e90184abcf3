/*
 * Background computation that reports progress from 0 to 100 through its consumer.
 */
package de.lanteno.swing.async;

import java.util.function.Consumer;

@FunctionalInterface
public interface ProgressTask<T>
{
	T get(final Consumer<Float> progressConsumer) throws InterruptedException;
}
