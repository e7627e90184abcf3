/*
 * Builder step that supplies the parent component lazily, then opens the options step.
 */
package de.lanteno.swing.dialog;

import java.awt.Component;
import java.util.function.Supplier;

public interface ParentStep<R> {

    OptionsStep<R> withParent(Supplier<Component> parentSupplier);
}
