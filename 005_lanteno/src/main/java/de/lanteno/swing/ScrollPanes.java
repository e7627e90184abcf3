package de.lanteno.swing;

import javax.swing.JScrollPane;

/**
 * Helpers for scroll panes.
 */
public final class ScrollPanes {

    private ScrollPanes() {
    }

    /**
     * Shows the top of the pane's view, keeping the horizontal position.
     */
    public static void scrollToTop(JScrollPane pane) {
        pane.getVerticalScrollBar().setValue(pane.getVerticalScrollBar().getMinimum());
    }
}
