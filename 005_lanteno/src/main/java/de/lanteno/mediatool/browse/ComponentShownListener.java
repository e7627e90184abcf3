/*
 * When the component becomes visible, logs the event, updates the panel's thumbnails and then asks
 * the refresh debouncer for a refresh, in that order.
 */
package de.lanteno.mediatool.browse;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ComponentShownListener extends ComponentAdapter {

    final BrowsePanel panel;

    ComponentShownListener(BrowsePanel panel) {
        this.panel = panel;
    }

    @Override
    public void componentShown(ComponentEvent e) {
        BrowsePanel.LOG.debug("component shown {}", this);
        panel.updateThumbnails();
        panel.refreshDebouncer.refresh();
    }
}
