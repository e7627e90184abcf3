/*
 * Paste action for a navigator tree: it points the event at the tree and runs Swing's standard
 * paste action, which imports through the tree's TransferHandler.
 */
package de.lanteno.mediatool.navigator;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTree;
import javax.swing.TransferHandler;

class TreePasteAction extends AbstractAction {
    final JTree tree;
    final Navigator navigator;

    TreePasteAction(Navigator navigator, String label, JTree tree) {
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
     * Enabled only while the system clipboard offers a list of files. The clipboard is queried on
     * every call, so the state follows the clipboard without any listener.
     */
    @Override
    public boolean isEnabled() {
        return Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable(DataFlavor.javaFileListFlavor);
    }
}
