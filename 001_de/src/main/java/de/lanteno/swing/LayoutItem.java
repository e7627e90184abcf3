package de.lanteno.swing;

import javax.swing.JComponent;

/**
 * A child of a PriorityLayout container while the layout shrinks it: its index in the container,
 * the component, its priority and its minimum and preferred widths.
 */
final class LayoutItem {

    final int index;
    final JComponent component;
    final Priority priority;
    final int minimumWidth;
    final int preferredWidth;

    LayoutItem(int index, JComponent component, Priority priority, int minimumWidth, int preferredWidth) {
        this.index = index;
        this.component = component;
        this.priority = priority;
        this.minimumWidth = minimumWidth;
        this.preferredWidth = preferredWidth;
    }
}
