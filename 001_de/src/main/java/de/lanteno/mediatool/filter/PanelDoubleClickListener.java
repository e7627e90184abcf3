/*
 * Handles left double-clicks on a browse panel: if no earlier handler consumed the click and
 * something is selected, it calls resetIfNotDetail on the current panel.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.swing.listener.AbstractMouseHandler;

import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

class PanelDoubleClickListener extends AbstractMouseHandler {

    final BrowserPanelManager browser;

    PanelDoubleClickListener(BrowserPanelManager browserPanelManager) {
        this.browser = browserPanelManager;
    }

    @Override
    public void mouseClicked(final MouseEvent e) {
        super.mouseClicked(e);
        if (!e.isConsumed()) {
            if (SwingUtilities.isLeftMouseButton(e)) {
                // Only the second click acts; the first selected item serves only to check that
                // the selection is not empty.
                if (e.getClickCount() == 2) {
                    final ViewItem item = browser.selection().first();
                    if (item == null) {
                        return;
                    }
                    final BrowsePanel panel = browser.getPanel();
                    if (panel != null) {
                        panel.resetIfNotDetail();
                    }
                }
            }
        }
    }
}
