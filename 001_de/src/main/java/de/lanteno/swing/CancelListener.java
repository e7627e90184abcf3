/*
 * Callback with a single method, usable as a lambda, for cancellation notices.
 */
package de.lanteno.swing;

@FunctionalInterface
public interface CancelListener
{
    void canceled();
}
