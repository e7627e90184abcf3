/*
 * Action that writes the debug description of the first selected item to the manager's logger at
 * info level.
 */
package de.lanteno.mediatool.browse;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import de.lanteno.mediatool.filter.BrowserPanelManager;
import de.lanteno.mediatool.filter.ViewItem;

class ViewItemAction extends AbstractAction {

    final BrowserPanelManager source;

    ViewItemAction(BrowserPanelManager source, String label) {
        super(label);
        this.source = source;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only the first item of the selection is logged, even if several are selected.
        ViewItem item = source.selection().first();
        source.logger.info("View item::\n{}", item.toDebugString());
    }
}
