/*
 * Colors rendered cells by their selection state, using the colors stored in its ColorHighlighter
 * base. applyBackground and applyForeground decide per cell from the adapter's selection flag.
 */
package de.lanteno.swing;

import java.awt.Color;
import java.awt.Component;

import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;

/**
 * A {@code ColorHighlighter} that always applies either the selected or the unselected
 * colors, depending on the selection state of the highlighted cell.
 */
public class SelectionHighlighter extends ColorHighlighter
{


    /**
     * Each constructor only forwards its arguments to the matching ColorHighlighter constructor.
     */
    public SelectionHighlighter() {
    }

    public SelectionHighlighter(Color background, Color foreground) {
        super(background, foreground);
    }

    public SelectionHighlighter(Color background, Color foreground, Color selectedBackground, Color selectedForeground) {
        super(background, foreground, selectedBackground, selectedForeground);
    }

    public SelectionHighlighter(HighlightPredicate test) {
        super(test);
    }

    public SelectionHighlighter(HighlightPredicate test, Color background, Color foreground) {
        super(test, background, foreground);
    }

    public SelectionHighlighter(HighlightPredicate test, Color background, Color foreground, Color selectedBackground, Color selectedForeground) {
        super(test, background, foreground, selectedBackground, selectedForeground);
    }

    /**
     * Picks the selected or plain background by adapter.isSelected(). A null color is passed on as
     * is, and Component.setBackground(null) makes the renderer take its parent's background.
     */
    protected void applyBackground(Component renderer, ComponentAdapter adapter) {
        renderer.setBackground(adapter.isSelected() ? getSelectedBackground() : getBackground());
    }

    /**
     * Makes the same choice for the foreground, with the same handling of null.
     */
    protected void applyForeground(Component renderer, ComponentAdapter adapter) {
        renderer.setForeground(adapter.isSelected() ? getSelectedForeground() : getForeground());
    }

}
