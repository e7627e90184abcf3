package de.lanteno.mediatool.filter;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class BrowserDebugAction extends AbstractAction {

    final BrowsePanel source;

    BrowserDebugAction(BrowsePanel source) {
        this.source = source;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only the first selected item is written to the log, at info level.
        ViewItem item = source.selection().first();
        BrowsePanel.LOG.info("View item::\n{}", item.toDebugString());
    }
}
