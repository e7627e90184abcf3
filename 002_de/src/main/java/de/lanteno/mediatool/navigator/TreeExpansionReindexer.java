/*
 * Loads a tree node's children just before the node expands, so it shows current contents when
 * opened. It resolves the node's user object to a provider location through the navigator and, if
 * one exists, asks the tree model to load the children with normal indexing.
 */
package de.lanteno.mediatool.navigator;

import de.lanteno.media.components.index.IndexingMode;
import de.lanteno.media.components.index.ProviderPath;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;

class TreeExpansionReindexer implements TreeWillExpandListener {
    final NavigatorTreeModel treeModel;
    final NavigatorPanel2 navigator;

    TreeExpansionReindexer(NavigatorPanel2 navigator, NavigatorTreeModel treeModel) {
        this.navigator = navigator;
        this.treeModel = treeModel;
    }

    /**
     * Runs before expansion, so children loaded here are in the model when the expanded node is
     * drawn; because no ExpandVetoException is thrown, the expansion always proceeds.
     */
    @Override
    public void treeWillExpand(TreeExpansionEvent event) {
        DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) event.getPath().getLastPathComponent();
        ProviderPath path = navigator.locationOf(treeNode.getUserObject());

        // Nodes whose user object has no provider location expand without loading anything.
        if (path == null) {
            return;
        }

        navigator.log.debug("About to expand {}, triggering reindexing", path);
        treeModel.ensureChildrenLoaded(treeNode, true, true, IndexingMode.NORMAL);
    }

    /**
     * Collapsing needs no work and is never vetoed.
     */
    @Override
    public void treeWillCollapse(TreeExpansionEvent event) {
    }
}
