/*
 * Developer action that opens a MachineInfoDialog owned by the window of the triggering event.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.mediatool.MachineInfoDialog;
import de.lanteno.swing.EventWindows;
import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

class ShowDebugWindowItem extends BaseAction {
    final DevelSubmenu submenu;

    ShowDebugWindowItem(DevelSubmenu submenu, String name) {
        super(name);
        this.submenu = submenu;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        MachineInfoDialog m = new MachineInfoDialog(
                EventWindows.windowFor(e));
        m.showDialog();
    }
}
