/*
 * Runs Swing's standard paste through the tree's TransferHandler, and is enabled only while the
 * system clipboard holds a file list.
 */
package de.lanteno.mediatool.navigator;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;

import javax.swing.JTree;
import javax.swing.TransferHandler;

import de.lanteno.ui.action.BaseAction;

class PasteAction extends BaseAction {

    final JTree tree;

    PasteAction(String label, JTree tree) {
        super(label);
        this.tree = tree;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Standard paste acts on the event's source, so the event is pointed at the tree.
        e.setSource(tree);
        TransferHandler.getPasteAction().actionPerformed(e);
    }

    @Override
    public boolean isEnabled() {
        // The clipboard is queried on every call, so the result always reflects what the clipboard
        // holds at that moment.
        return Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable(DataFlavor.javaFileListFlavor);
    }
}
