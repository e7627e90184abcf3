/*
 * Declares two no-argument callbacks, activate and deactivate, for implementers to supply.
 */
package de.lanteno.swing;

public interface BindingCallback {
    void activate();
    void deactivate();
}
