/*
 * Swing action, labelled from the resource bundle, that flips the expanded (drilldown) state of
 * one target's tree path in the navigator and then publishes a NavigatorSelection event built from
 * the navigator's current selection.
 */
package de.lanteno.mediatool.navigator;

import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.events.EventFactory;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/*
 * Toggles the drilldown state of the tree path that belongs to the given target.
 */
class DrilldownToggleAction extends AbstractAction
{
    private TreePath path;
    final Navigator navigator;

    DrilldownToggleAction(final Navigator navigator, Object target)
    {
        super(Resources.getString("Navigator.Actions.ToggleDrilldown"));
        this.navigator = navigator;
        // The path is resolved once, here: findNodeFor with true loads folder nodes lazily on the
        // way, and if no model matches the target the path stays null.
        NavigatorTreeModel model = navigator.treeAndModelFor(target);
        if (model != null)
        {
            DefaultMutableTreeNode node = model.findNodeFor(target, true);
            path = new TreePath(node.getPath());
        }
    }

    public boolean isDrilldownOff()
    {
        return !navigator.isPathExpanded(path);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        navigator.toggleDrillDown(path);
        /* sends a new NavigatorSelection event. */
        navigator.eventBus.publish(EventFactory.createNavigatorSelection(navigator, navigator.getSelection()));
    }
}
