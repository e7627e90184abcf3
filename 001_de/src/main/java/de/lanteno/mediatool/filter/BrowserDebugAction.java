package de.lanteno.mediatool.filter;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ListSelectionModel;

/**
 * Developer action of the browser's context map: logs the library's indexing state and the
 * selected items.
 */
class BrowserDebugAction extends AbstractAction {

    final BrowsePanel panel;

    BrowserDebugAction(BrowsePanel panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        BrowsePanel.LOG.info("Browser debug for {}: {}", panel.getVolumeProvider().getName(),
                panel.getVolumeProvider().getDebugInfo());
        ListSelectionModel selection = panel.getSelectionModel();
        for (int i = selection.getMinSelectionIndex(); i >= 0 && i <= selection.getMaxSelectionIndex(); i++) {
            if (selection.isSelectedIndex(i)) {
                BrowsePanel.LOG.info("Selected {}", panel.getItem(i).toDebugString());
            }
        }
    }
}
