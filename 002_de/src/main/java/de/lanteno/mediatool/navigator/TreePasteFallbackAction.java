/*
 * Paste action that sets the tree as the event source and delegates to Swing's standard paste
 * action, which imports through the tree's TransferHandler.
 */
package de.lanteno.mediatool.navigator;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTree;
import javax.swing.TransferHandler;

class TreePasteFallbackAction extends AbstractAction {
    final JTree tree;
    final Navigator navigator;

    TreePasteFallbackAction(Navigator navigator, String label, JTree tree) {
        super(label);
        this.navigator = navigator;
        this.tree = tree;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // let the transfer handler act on the tree
        e.setSource(tree);
        TransferHandler.getPasteAction().actionPerformed(e);
    }

    /**
     * Enabled only while the system clipboard holds a file list; the check is repeated on every
     * call.
     */
    @Override
    public boolean isEnabled() {
        return Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable(DataFlavor.javaFileListFlavor);
    }
}
