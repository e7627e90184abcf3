/*
 * Copy action for a navigator tree that delegates to Swing's standard copy action. That action
 * exports from the event's source component through the component's TransferHandler, which is why
 * the source is swapped before delegating.
 */
package de.lanteno.mediatool.navigator;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTree;
import javax.swing.TransferHandler;

class TreeCopyAction extends AbstractAction {
    final JTree tree;
    final Navigator navigator;

    TreeCopyAction(Navigator navigator, String label, JTree tree) {
        super(label);
        this.navigator = navigator;
        this.tree = tree;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // let the transfer handler act on the tree
        e.setSource(tree);
        TransferHandler.getCopyAction().actionPerformed(e);
    }
}
