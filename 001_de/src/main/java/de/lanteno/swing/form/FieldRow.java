/*
 * One form row: the container it belongs to, an optional leading label, and the labeled component
 * groups it holds.
 */
package de.lanteno.swing.form;

import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.JLabel;

public class FieldRow {
    private final Container container;
    private final JLabel label;
    private final List<LabeledComponents<?>> items = new ArrayList<>();

    public FieldRow(@Nonnull Container container, @Nullable JLabel label, @Nonnull List<LabeledComponents<?>> items) {
        this.container = container;
        this.label = label;
        // The given list is copied into the row's own list, but getItems returns that internal
        // list, so changes made through the getter alter the row.
        this.items.addAll(items);
    }

    @Nonnull
    public Container getContainer() {
        return container;
    }

    @Nullable
    public JLabel getLabel() {
        return label;
    }

    @Nonnull
    public List<LabeledComponents<?>> getItems() {
        return items;
    }
}
