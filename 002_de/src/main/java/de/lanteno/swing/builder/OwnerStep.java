package de.lanteno.swing.builder;

import java.awt.Window;

/**
 * Dialog builder step that sets the owner window.
 */
public interface OwnerStep<R> {

    /**
     * First step. The owner is passed as is to the dialog constructor.
     */
    TitleStep<R> setOwner(Window owner);

}
