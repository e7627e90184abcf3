/*
 * Tree model listener that toggles the navigator panel's highlight. It turns the highlight on when
 * removals leave the section root without children and off on any insertion; structure and content
 * changes are ignored.
 */
package de.lanteno.mediatool.navigator;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

class TreeChangeListener implements TreeModelListener
{
    final NavigatorTreeModel model;
    final NavigatorPanel controls;
    final Navigator navigator;

    TreeChangeListener(final Navigator navigator, NavigatorTreeModel model, NavigatorPanel controls)
    {
        this.navigator = navigator;
        this.model = model;
        this.controls = controls;
    }

    @Override
    public void treeStructureChanged(TreeModelEvent e)
    {
    }

    @Override
    public void treeNodesRemoved(TreeModelEvent e)
    {
        // Checked after each removal, so the highlight switches on only once the last child is
        // gone.
        if (model.getRootNode() == null || model.getRootNode().getChildCount() == 0)
            controls.setHighlighted(true);
    }

    @Override
    public void treeNodesInserted(TreeModelEvent e)
    {
        controls.setHighlighted(false);
    }

    @Override
    public void treeNodesChanged(TreeModelEvent e)
    {
    }
}
