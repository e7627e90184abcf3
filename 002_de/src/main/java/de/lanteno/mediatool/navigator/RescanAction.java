/*
 * Menu action bound to one provider location that asks the navigator to refresh that place; the
 * location is fixed at construction, so each node needs its own action.
 */
package de.lanteno.mediatool.navigator;

import de.lanteno.media.components.index.ProviderPath;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class RescanAction extends AbstractAction {

    final ProviderPath treeNode;
    final NavigatorPanel2 navigator;

    RescanAction(NavigatorPanel2 navigator, String label, ProviderPath resource) {
        super(label);
        this.navigator = navigator;
        this.treeNode = resource;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        navigator.refreshPlace(treeNode);
    }
}
