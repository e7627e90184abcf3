/*
 * Receives progress as a fraction; runWithProgress turns 50 into 0.5.
 */
package de.lanteno.swing.async;

@FunctionalInterface
public interface ProgressListener
{
	void update(final float progress);
}
