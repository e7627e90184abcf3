/*
 * First builder step: choosing the owner window leads to the title step.
 */
package de.lanteno.swing.dialog;

import java.awt.Window;

public interface OwnerStep<R> {

    TitleStep<R> owner(Window owner);
}
