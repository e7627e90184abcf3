/*
 * Action that runs the menu bar's rebuildUi Runnable each time it fires, reading the field at that
 * moment.
 */
package de.lanteno.uicatalog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class RebuildUiAction extends AbstractAction {
    final CatalogMenuBar menuBar;

    RebuildUiAction(CatalogMenuBar menuBar) {
        this.menuBar = menuBar;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        menuBar.rebuildUi.run();
    }
}
