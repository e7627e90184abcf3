package de.lanteno.mediatool.browse;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ViewItemAction extends AbstractAction {

    final BrowseManager source;

    ViewItemAction(BrowseManager source, String label) {
        super(label);
        this.source = source;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only the first selected item is written to the log, at info level.
        ViewItem item = source.selection().first();
        source.log.info("View item::\n{}", item.toDebugString());
    }
}
