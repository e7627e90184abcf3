/*
 * A JTree whose preferred viewport height covers every visible row, with a fixed DPI-scaled unit
 * scroll step on Mac.
 */
package de.lanteno.swing;

import de.lanteno.process.Platform;
import de.lanteno.swing.async.DpiScaler;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JTree;

public class ScrollableTree extends JTree {

    public ScrollableTree() {
        setVisibleRowCount(0);
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        int prefWidth = getPreferredSize().width;
        int prefHeight = -1;
        // Counts only rows shown by current expansion, so the height follows expand and collapse.
        // An empty tree asks for row -1, gets no bounds, and the 16-per-row fallback yields 0.
        int visibleRows = getRowCount();
        if (isFixedRowHeight()) {
            prefHeight = visibleRows * getRowHeight();
        } else {
            Rectangle bounds = getRowBounds(visibleRows - 1);
            if (bounds != null) {
                prefHeight = bounds.y + bounds.height;
            }
            if (prefHeight == -1) {
                prefHeight = 16 * visibleRows;
            }
        }
        return new Dimension(prefWidth, prefHeight);
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        if (Platform.isMac()) {
            // fixed, scaled scroll step on Mac
            return DpiScaler.scale(4);
        } else {
            return super.getScrollableUnitIncrement(visibleRect, orientation, direction);
        }
    }
}
