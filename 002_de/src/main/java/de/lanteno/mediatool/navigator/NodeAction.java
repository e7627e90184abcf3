package de.lanteno.mediatool.navigator;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Menu action that rescans the node behind the given volume.
 */
class NodeAction extends AbstractAction {
    final ViewVolume folderNode;
    final Navigator navigator;

    NodeAction(Navigator navigator, String label, ViewVolume folderNode) {
        super(label);
        this.navigator = navigator;
        this.folderNode = folderNode;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        folderNode.getNode().rescan();
    }
}
