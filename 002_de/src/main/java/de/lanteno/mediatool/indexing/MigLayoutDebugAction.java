/*
 * Toggles MigLayout's global debug painting: a positive interval means it is on, so it is reset to
 * 0, otherwise it is set to 1000 ms; the item text then names the opposite step that the next
 * click performs.
 */
package de.lanteno.mediatool.indexing;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;

import net.miginfocom.layout.LayoutUtil;

class MigLayoutDebugAction extends AbstractAction {
    final JMenuItem menuItem;
    final DevelopmentMenuBuilder owner;

    MigLayoutDebugAction(DevelopmentMenuBuilder owner, JMenuItem menuItem) {
        this.owner = owner;
        this.menuItem = menuItem;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        if (LayoutUtil.getGlobalDebugMillis() > 0) {
            LayoutUtil.setGlobalDebugMillis(0);
            menuItem.setText("Enable MigLayout Debugging");
        } else {
            LayoutUtil.setGlobalDebugMillis(1000);
            menuItem.setText("Disable MigLayout Debugging");
        }
    }
}
