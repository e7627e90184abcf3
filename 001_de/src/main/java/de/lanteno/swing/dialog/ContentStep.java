/*
 * Builder step that takes the dialog's content supplier and returns the full builder.
 */
package de.lanteno.swing.dialog;

import java.awt.Component;
import java.util.function.Supplier;

public interface ContentStep<R> {
    DialogBuilder<R> content(Supplier<Component> content);
}
