/*
 * Builds list cell renderers that pass each value through a caller-given function and draw the
 * result with a Swing DefaultListCellRenderer. The cells therefore look like plain list cells.
 * Every public factory forwards to create, and each renderer owns its own delegate.
 */
package de.lanteno.swing;

import java.awt.Component;
import java.util.function.Function;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * List and combo box renderers that show a text made from each value by a function. A null text
 * shows as an empty cell.
 */
public final class ListRenderers {

    private ListRenderers() {
    }

    /**
     * The function is applied to every value the renderer receives, null included if one reaches
     * it. It must therefore cope with null values itself.
     */
    public static <T> ListCellRenderer<T> create(Function<? super T, ?> textFunction) {
        return new TextRenderer<>(textFunction);
    }

    public static <T> ListCellRenderer<T> createRenderer(Function<? super T, ?> textFunction) {
        return create(textFunction);
    }

    public static <T> ListCellRenderer<T> fromFunction(Function<? super T, ?> textFunction) {
        return create(textFunction);
    }

    public static <T> ListCellRenderer<T> labelRenderer(Function<? super T, ?> textFunction) {
        return create(textFunction);
    }

    public static <T> ListCellRenderer<T> of(Function<? super T, ?> textFunction) {
        return create(textFunction);
    }

    public static <T> ListCellRenderer<T> stringRenderer(Function<? super T, ?> textFunction) {
        return create(textFunction);
    }

    public static <T> ListCellRenderer<T> textRenderer(Function<? super T, ?> textFunction) {
        return create(textFunction);
    }

    public static <T> ListCellRenderer<T> withValueMapper(Function<? super T, ?> valueFunction) {
        return create(valueFunction);
    }

    /**
     * Wraps DefaultListCellRenderer instead of extending it. One delegate per renderer is reused
     * for every cell, the way Swing renderers paint cell after cell.
     */
    private static final class TextRenderer<T> implements ListCellRenderer<T> {

        private final DefaultListCellRenderer delegate = new DefaultListCellRenderer();

        private final Function<? super T, ?> textFunction;

        TextRenderer(Function<? super T, ?> textFunction) {
            this.textFunction = textFunction;
        }

        @Override
        public Component getListCellRendererComponent(JList<? extends T> list, T value, int index,
                boolean isSelected, boolean cellHasFocus) {
            // A non-null result is turned into text with String.valueOf. For example, an Integer
            // 42 shows as "42", and a null result shows as "" rather than "null".
            Object text = textFunction.apply(value);
            // Because only a String reaches the delegate, it always draws text. An Icon returned
            // by the function would show as its toString and not as a picture.
            return delegate.getListCellRendererComponent(list, text == null ? "" : String.valueOf(text),
                    index, isSelected, cellHasFocus);
        }
    }
}
