/*
 * Developer action that installs or uninstalls FocusDebug's focus listener, depending on the
 * submenu's hasFocusOwner check. It marks itself selected when it installs the listener and
 * unselected when it removes it.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.swing.async.FocusDebug;
import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

class ToggleSwingDebugItem extends BaseAction {
    final DevelSubmenu submenu;

    ToggleSwingDebugItem(DevelSubmenu submenu, String name) {
        super(name);
        this.submenu = submenu;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        if (!submenu.hasFocusOwner()) {
            FocusDebug.installFocusListener();
            setSelected(true);
        } else {
            FocusDebug.uninstallFocusListener();
            setSelected(false);
        }
    }
}
