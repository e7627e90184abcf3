/*
 * Tells a category panel whether its tree has any top-level nodes: each insertion marks it
 * non-empty, and a removal marks it empty once the root has no children left.
 */
package de.lanteno.mediatool.navigator;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

class TreeEmptyStateListener implements TreeModelListener {

	final NavigatorTreeModel model;
	final CategoryPanel emptyStateCallback;

	TreeEmptyStateListener(NavigatorPanel2 navigator, NavigatorTreeModel model, CategoryPanel emptyStateController) {
		this.model = model;
		this.emptyStateCallback = emptyStateController;
	}

	@Override
	public void treeStructureChanged(TreeModelEvent e) {
	}

	@Override
	public void treeNodesRemoved(TreeModelEvent e) {
		// Only top-level children count, so removing folders below a volume never empties the
		// panel.
		if (model.getRootNode() == null || model.getRootNode().getChildCount() == 0) {
			emptyStateCallback.setEmpty(true);
		}
	}

	@Override
	public void treeNodesInserted(TreeModelEvent e) {
		emptyStateCallback.setEmpty(false);
	}

	@Override
	public void treeNodesChanged(TreeModelEvent e) {
	}
}
