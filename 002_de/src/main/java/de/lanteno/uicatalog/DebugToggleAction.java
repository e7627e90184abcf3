/*
 * Toggles MigLayout's global debug painting from a menu action, keeps the menu item's text in step
 * and reruns the catalog's rebuildTab so the shown tab picks up the change.
 */
package de.lanteno.uicatalog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import net.miginfocom.layout.LayoutUtil;

class DebugToggleAction extends AbstractAction {

    final CatalogMenuBar catalog;

    DebugToggleAction(CatalogMenuBar catalog) {
        this.catalog = catalog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // A positive interval means debugging is on; 1000 ms switches it on and 0 switches it off.
        if (LayoutUtil.getGlobalDebugMillis() > 0) {
            LayoutUtil.setGlobalDebugMillis(0);
            catalog.migLayoutDebugItem.setText("Enable MigLayout debug");
        } else {
            LayoutUtil.setGlobalDebugMillis(1000);
            catalog.migLayoutDebugItem.setText("Disable MigLayout debug");
        }
        catalog.rebuildTab.run();
    }
}
