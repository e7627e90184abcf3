/*
 * Copy action built like the regular tree copy action: the event source becomes the tree, and
 * Swing's standard copy action then exports through the tree's TransferHandler.
 */
package de.lanteno.mediatool.navigator;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTree;
import javax.swing.TransferHandler;

class TreeCopyFallbackAction extends AbstractAction {
    final JTree tree;
    final Navigator navigator;

    TreeCopyFallbackAction(Navigator navigator, String label, JTree tree) {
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
