/*
 * Re-lays out the navigator panel after every expand or collapse, since either one changes how
 * many rows the tree shows.
 */
package de.lanteno.mediatool.navigator;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;

class ExpansionRevalidator implements TreeExpansionListener {

    final NavigatorPanel2 navigator;

    ExpansionRevalidator(NavigatorPanel2 navigator) {
        this.navigator = navigator;
    }

    @Override
    public void treeExpanded(TreeExpansionEvent e) {
        navigator.panel.validate();
    }

    @Override
    public void treeCollapsed(TreeExpansionEvent e) {
        navigator.panel.validate();
    }

}
