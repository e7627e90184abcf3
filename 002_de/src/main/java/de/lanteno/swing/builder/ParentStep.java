package de.lanteno.swing.builder;

import java.awt.Component;
import java.util.function.Supplier;

/**
 * Dialog builder step that sets the supplier of the dialog content.
 */
public interface ParentStep<R> {

    /**
     * Last mandatory step. The returned builder holds the optional settings.
     */
    DialogBuilder<R> setParent(Supplier<Component> parentSupplier);

}
