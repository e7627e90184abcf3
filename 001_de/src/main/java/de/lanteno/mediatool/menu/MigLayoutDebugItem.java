/*
 * Developer action that switches MigLayout's global debug painting on and off and relabels itself
 * to name the next toggle.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

import net.miginfocom.layout.LayoutUtil;

class MigLayoutDebugItem extends BaseAction {
    final DevelSubmenu submenu;

    MigLayoutDebugItem(DevelSubmenu submenu, String name) {
        super(name);
        this.submenu = submenu;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // Any positive interval counts as on. Switching on sets a 1000 ms debug repaint interval,
        // and switching off sets 0.
        if (LayoutUtil.getGlobalDebugMillis() > 0) {
            LayoutUtil.setGlobalDebugMillis(0);
            setLabel("Enable MigLayout Debugging");
        } else {
            LayoutUtil.setGlobalDebugMillis(1000);
            setLabel("Disable MigLayout Debugging");
        }
    }
}
