/*
 * Forwards the panel's current selection to its selection broadcaster once a list selection change
 * has settled.
 */
package de.lanteno.mediatool.browse;

import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class SelectionListener implements ListSelectionListener {

    private static final Logger log = LoggerFactory.getLogger(SelectionListener.class);

    private final BrowsePanel panel;

    SelectionListener(BrowsePanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        log.trace("Selection event {}", e);

        // Intermediate events during a drag or a multi-step change are dropped; only the final
        // event, with valueIsAdjusting false, leads to a broadcast.
        if (e.getValueIsAdjusting()) {
            return;
        }

        // defer the broadcast until the pending events have been processed
        SwingUtilities.invokeLater(() -> panel.selectionBroadcaster.broadcast(panel.selection()));
    }
}
