/*
 * Copies supplied content through Swing's shared copy action, which works on the event source. The
 * source is therefore replaced by the supplier's value, and a null value makes the action do
 * nothing.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;
import java.util.function.Supplier;

import javax.swing.TransferHandler;

class CopyAction extends BaseAction {

    final Supplier contentSupplier;
    final ItemContextMenu owner;

    CopyAction(ItemContextMenu owner, String actionName, Supplier contentSupplier) {
        super(actionName);
        this.contentSupplier = contentSupplier;
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        final Object content = contentSupplier.get();
        if (content == null) {
            return;
        }
        e.setSource(content);
        TransferHandler.getCopyAction().actionPerformed(e);
    }

    @Override
    public boolean isEnabled() {
        // Recomputed on every query, so the action follows the current selection.
        return !owner.selection.isEmpty();
    }

}
