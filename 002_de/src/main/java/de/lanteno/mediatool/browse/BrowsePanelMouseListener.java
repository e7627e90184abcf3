/*
 * Handles mouse input on one browse panel: a popup trigger on press aligns the selection with the
 * item under the pointer, outside detail mode, and opens the manager's freshly built context menu,
 * while a double-click switches the manager's current panel to detail mode and reloads it. The
 * popupTriggered flag, reset on every press, keeps a double-click whose second press opened a
 * popup from also changing the view.
 */
package de.lanteno.mediatool.browse;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ListSelectionModel;

class BrowsePanelMouseListener extends MouseAdapter {

    final BrowsePanel panel;
    final BrowseManager manager;
    private boolean popupTriggered;

    BrowsePanelMouseListener(final BrowseManager manager, final BrowsePanel panel) {
        this.manager = manager;
        this.panel = panel;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // Cleared on every press, so only a popup opened by the press belonging to this click
        // suppresses the double-click handling.
        popupTriggered = false;
        if (e.isPopupTrigger()) {
            ViewMode mode = manager.getViewMode();
            // In detail mode the selection is left as it is.
            if (!ViewMode.DETAIL.equals(mode)) {
                int index = panel.indexAtPoint(e.getPoint());
                ListSelectionModel model = panel.getSelectionModel();
                manager.log.trace("Popup click on {}, selection model {}", panel, model);
                // An already selected item keeps the whole multi-selection, so the menu acts on
                // all of it; otherwise the selection is narrowed to the clicked item.
                if (model != null && !model.isSelectedIndex(index)) {
                    // if the item is not selected, set the selection interval.
                    manager.log.debug("Setting selection to model index {}", index);
                    model.setSelectionInterval(index, index);
                }
            }
            popupTriggered = true;
            manager.buildContextMenu().show(e.getComponent(), e.getX(), e.getY());
        }
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() != 2) {
            return;
        }
        // The flag is consumed here, so only one click is suppressed.
        if (popupTriggered) {
            popupTriggered = false;
            return;
        }
        if (manager.selection().first() == null) {
            return;
        }
        // Acts on the manager's current panel, not necessarily the panel this listener is attached
        // to.
        BrowsePanel browser = manager.getBrowser();
        if (browser != null) {
            browser.setViewMode(ViewMode.DETAIL);
            browser.reload();
        }
    }
}
