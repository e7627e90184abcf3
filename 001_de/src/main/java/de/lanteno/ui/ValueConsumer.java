/*
 * Receives a value; ComponentProvider hands the created view to controllers implementing it.
 */
package de.lanteno.ui;

public interface ValueConsumer<V>
{
	void accept(V value);
}
