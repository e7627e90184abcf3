/*
 * Starts a new dialog builder chain at its first step, the owner.
 */
package de.lanteno.swing.dialog;

public class DialogBuilderFactory<R> {
    public OwnerStep<R> create() {
        return new DialogBuilderImpl<R>();
    }
}
