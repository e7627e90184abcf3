/*
 * Re-validates the panel's content panel whenever a tree node is expanded or collapsed, so the
 * surrounding layout follows the tree's changed size.
 */
package de.lanteno.mediatool.navigator;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;

class ExpansionRevalidator implements TreeExpansionListener {

    final NavigatorPanel2 panel;

    ExpansionRevalidator(NavigatorPanel2 panel) {
        this.panel = panel;
    }

    @Override
    public void treeExpanded(TreeExpansionEvent tee) {
        panel.contentPanel.validate();
    }

    @Override
    public void treeCollapsed(TreeExpansionEvent tee) {
        panel.contentPanel.validate();
    }

}
