package de.lanteno.swing.plaf.dark;

import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A tree model that marks some rows as highlighted; DarkTreeUI paints their background so.
 */
public interface HighlightTreeModel extends TreeModel {

    boolean isHighlighted(TreePath path);
}
