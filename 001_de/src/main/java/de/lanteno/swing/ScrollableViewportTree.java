/*
 * A JTree whose preferred viewport height covers all of its currently shown rows, computed from
 * the row height or the last row's bounds.
 */
package de.lanteno.swing;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JTree;

public class ScrollableViewportTree extends JTree {


    public ScrollableViewportTree() {
        // Zero visible rows; the viewport size override below does not use this count.
        setVisibleRowCount(0);
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        int width = getPreferredSize().width;
        int rowCount = getRowCount();
        int height = -1;
        if (isFixedRowHeight()) {
            // Example: 10 rows with a fixed height of 18 give 180.
            height = rowCount * getRowHeight();
        } else {
            // not obvious way to find height - maybe no rows visible
            Rectangle bounds = getRowBounds(rowCount - 1);
            if (bounds != null) {
                height = bounds.y + bounds.height;
            }

            // else stupid fake value
            if (height == -1) {
                // Falls back to 16 pixels per row, so a tree with zero rows asks for height 0.
                height = 16 * rowCount;
            }
        }
        return new Dimension(width, height);
    }
}
