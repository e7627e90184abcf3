/*
 * Selects the tree path nearest a point unless it is already selected, so an existing
 * multi-selection survives. getClosestPathForLocation also matches points below the last row; a
 * null result changes nothing.
 */
package de.lanteno.swing;

import java.awt.Point;

import javax.swing.JTree;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public final class TreePathSelector {
    public static void selectPathAt(JTree tree, Point p) {
        final TreeSelectionModel selectionModel = tree.getSelectionModel();
        if (selectionModel != null) {
            final TreePath path = tree.getClosestPathForLocation(p.x, p.y);
            if (path != null) {
                if (!selectionModel.isPathSelected(path)) {
                    selectionModel.setSelectionPath(path);
                }
            }
        }
    }
}
