/*
 * Swing action that switches the panel to the single view mode fixed at construction whenever it
 * is triggered.
 */
package de.lanteno.mediatool.browse;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ViewModeAction extends AbstractAction {

    final ViewMode viewMode;
    final BrowsePanel panel;

    ViewModeAction(BrowsePanel panel, ViewMode viewMode) {
        this.viewMode = viewMode;
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        panel.setViewMode(viewMode);
    }
}
