/*
 * Hides the CatalogApp frame when fired, leaving it undisposed so it can be shown again.
 */
package de.lanteno.uicatalog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class CloseWindowAction extends AbstractAction {
    final CatalogApp app;

    CloseWindowAction(CatalogApp app) {
        this.app = app;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        app.frame.setVisible(false);
    }
}
