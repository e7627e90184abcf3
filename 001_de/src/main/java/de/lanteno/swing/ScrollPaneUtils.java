/*
 * Jumps a scroll pane's horizontal or vertical bar to one end and returns the pane for chaining.
 */
package de.lanteno.swing;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

public class ScrollPaneUtils {
    public static JScrollPane scrollToEnd(JScrollPane pane) {
        JScrollBar horizontal = pane.getHorizontalScrollBar();
        // The model clamps the maximum to maximum minus extent, which is the last position it can
        // reach.
        horizontal.setValue(horizontal.getModel().getMaximum());
        return pane;
    }

    public static JScrollPane scrollToBottom(JScrollPane pane) {
        JScrollBar vertical = pane.getVerticalScrollBar();
        vertical.setValue(vertical.getModel().getMaximum());
        return pane;
    }

    public static JScrollPane scrollToTop(JScrollPane pane) {
        JScrollBar vertical = pane.getVerticalScrollBar();
        vertical.setValue(vertical.getModel().getMinimum());
        return pane;
    }
}
