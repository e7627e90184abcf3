/*
 * Runs Swing's standard TransferHandler copy against the browser's currently active view.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.swing2.Sequence;
import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

import javax.swing.TransferHandler;

class CopyAction extends BaseAction {
    private final Sequence<ViewItem> items;
    private final BrowserPanelManager controller;

    CopyAction(BrowserPanelManager browserPageController, String name, Sequence<ViewItem> items) {
        super(name);
        this.controller = browserPageController;
        this.items = items;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (controller.currentPanel == null) {
            return;
        }
        // TransferHandler's copy action works on the event's source component, so the source
        // becomes the active view; with no current panel nothing happens.
        e.setSource(controller.currentPanel.activeView());
        TransferHandler.getCopyAction().actionPerformed(e);
    }

    @Override
    public boolean isEnabled() {
        // Enabled only while the item sequence is non-empty.
        return !items.isEmpty();
    }
}
