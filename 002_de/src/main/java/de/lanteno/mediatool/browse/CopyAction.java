/*
 * Copies the selected items by redirecting the standard Swing copy action to the current panel's
 * active component; it is enabled only when the selection captured at menu time is non-empty.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.swing2.Selection;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.TransferHandler;

class CopyAction
        extends AbstractAction {

    final Selection selection;
    final BrowseManager manager;

    CopyAction(final BrowseManager manager, final String name,
            final Selection selection) {
        super(name);
        this.manager = manager;
        this.selection = selection;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        if (manager.currentPanel == null) {
            return;
        }
        // The standard copy action takes the component to copy from out of the event source, so
        // the source is replaced with the panel's active component.
        event.setSource(manager.currentPanel.activeComponent());
        TransferHandler.getCopyAction().actionPerformed(event);
    }

    @Override
    public boolean isEnabled() {
        // Depends only on the captured selection, not on the panel's current one.
        return !selection.isEmpty();
    }
}
