/*
 * Runs Swing's standard copy through the tree's TransferHandler, no matter which component fired
 * the action.
 */
package de.lanteno.mediatool.navigator;

import java.awt.event.ActionEvent;

import javax.swing.JTree;
import javax.swing.TransferHandler;

import de.lanteno.ui.action.BaseAction;

class CopyAction extends BaseAction {

    final JTree tree;

    CopyAction(String label, JTree tree) {
        super(label);
        this.tree = tree;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The standard copy action works on the event's source, so an event fired from a menu is
        // pointed at the tree.
        e.setSource(tree);
        TransferHandler.getCopyAction().actionPerformed(e);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

}
