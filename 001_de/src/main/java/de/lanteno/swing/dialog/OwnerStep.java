/*
 * First builder step, which takes the owner window and moves on to the title.
 */
package de.lanteno.swing.dialog;

import java.awt.Window;

public interface OwnerStep<R> {
    TitleStep<R> owner(Window owner);
}
