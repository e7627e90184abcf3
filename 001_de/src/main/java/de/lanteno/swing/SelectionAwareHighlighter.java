package de.lanteno.swing;

import java.awt.Color;
import java.awt.Component;

import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;

/**
 * A {@link ColorHighlighter} that picks the selected or unselected colors from the selection state of the {@link ComponentAdapter}.
 */
public class SelectionAwareHighlighter extends ColorHighlighter {


    /**
     * Constructs a ColorHighlighter with undefined state and settings:
     * no predicate, all color properties are not defined.
     */
    public SelectionAwareHighlighter() {
    }


    /**
     * Constructs a ColorHighlighter with predicate == null
     * and assigned background and foreground.
     *
     * @param background the background to set
     * @param foreground the foreground to set
     */
    public SelectionAwareHighlighter(Color background, Color foreground) {
        super(background, foreground);
    }


    /**
     * Constructs a ColorHighlighter with predicate == null
     * and assigned background, foreground, selectedBackground
     * and selectedForeground.
     *
     * @param background         the background to set
     * @param foreground         the foreground to set
     * @param selectedBackground the background to set if selected
     * @param selectedForeground the foreground to set if selected
     */
    public SelectionAwareHighlighter(Color background, Color foreground,
                                     Color selectedBackground, Color selectedForeground) {
        super(background, foreground, selectedBackground, selectedForeground);
    }

    /**
     * Constructs a ColorHighlighter with assigned predicate,
     * no color properties.
     *
     * @param predicate the {@link HighlightPredicate} to be used for Highlighter's
     *                  invocation logic
     * @see HighlightPredicate#isHighlighted(Component,
     * org.jdesktop.swingx.decorator.ComponentAdapter)
     */
    public SelectionAwareHighlighter(HighlightPredicate predicate) {
        // With a predicate but no colors, nothing is applied until colors are set.
        super(predicate);
    }

    /**
     * Constructs a ColorHighlighter with assigned predicate
     * and background and foreground.
     *
     * @param predicate  the {@link HighlightPredicate} to be used for
     *                   Highlighter's invocation logic
     * @param background the background to set
     * @param foreground the foreground to set
     * @see HighlightPredicate#isHighlighted(Component,
     * org.jdesktop.swingx.decorator.ComponentAdapter)
     */
    public SelectionAwareHighlighter(HighlightPredicate predicate, Color background,
                                     Color foreground) {
        super(predicate, background, foreground);
    }

    /**
     * Constructs a ColorHighlighter with assigned predicate
     * and background, foreground, selectedBackground
     * and selectedForeground.
     *
     * @param predicate          the {@link HighlightPredicate} to be
     *                           used for Highlighter's invocation logic
     * @param background         the background to set
     * @param foreground         the foreground to set
     * @param selectedBackground the background to set if selected
     * @param selectedForeground the foreground to set if selected
     * @see HighlightPredicate#isHighlighted(Component,
     * org.jdesktop.swingx.decorator.ComponentAdapter)
     */
    public SelectionAwareHighlighter(HighlightPredicate predicate, Color background,
                                     Color foreground, Color selectedBackground, Color selectedForeground) {
        super(predicate, background, foreground, selectedBackground, selectedForeground);
    }

    /**
     * Overridden to use the selected aware adapter to get colors
     */
    @Override
    protected void applyBackground(Component component, ComponentAdapter adapter) {
        // The color is picked from the adapter's selection state alone. A selected cell with no
        // selected background keeps its current background and does not fall back to the
        // unselected one.
        Color background = adapter.isSelected() ? getSelectedBackground()
                : getBackground();
        // A null color means not defined, so the component keeps whatever color the renderer gave
        // it.
        if (background != null) {
            component.setBackground(background);
        }
    }

    /**
     * Overridden to use the selected aware adapter to get colors
     */
    @Override
    protected void applyForeground(Component component, ComponentAdapter adapter) {
        // The same rule as for the background: selected cells use only the selected foreground,
        // and null leaves the component's foreground unchanged.
        Color foreground = adapter.isSelected() ? getSelectedForeground()
                : getForeground();
        if (foreground != null) {
            component.setForeground(foreground);
        }
    }

}
