/*
 * Callbacks that DisplayableListener invokes as a view becomes displayable, hidden, or displayable
 * again.
 */
package de.lanteno.mediatool2;

public interface Lifecycle {
    void start();
    void stop();
    void restart();
}
