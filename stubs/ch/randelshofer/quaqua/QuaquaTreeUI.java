/*
 * Stand-in for ch.randelshofer.quaqua.QuaquaTreeUI, a look-and-feel library no package registry
 * serves. The program only extends it (DarkTreeUI): the standard basic tree UI, plus the row
 * painting form that also takes the enabled, focused and active state.
 */
package ch.randelshofer.quaqua;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.TreePath;

public class QuaquaTreeUI extends BasicTreeUI {

    /** Paints a row; the basic UI takes the tree's enabled, focus and window state itself. */
    protected void paintRow(Graphics g, Rectangle clipBounds, Insets insets, Rectangle bounds, TreePath path,
                            int row, boolean isExpanded, boolean hasBeenExpanded, boolean isLeaf,
                            boolean isEnabled, boolean isFocused, boolean isActive) {
        paintRow(g, clipBounds, insets, bounds, path, row, isExpanded, hasBeenExpanded, isLeaf);
    }
}
