/*
 * Developer menu action that calls DevelSubmenu.crashJNI when it is chosen.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

class CrashJniItem extends BaseAction {
    final DevelSubmenu submenu;

    CrashJniItem(DevelSubmenu submenu, String name) {
        super(name);
        this.submenu = submenu;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        DevelSubmenu.crashJNI();
    }
}
