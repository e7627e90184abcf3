/*
 * Menu action that calls reload() on the application context held by its FileSubmenu.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

class ReloadAction extends BaseAction {
    final FileSubmenu owner;

    ReloadAction(FileSubmenu fileSubmenu, String name) {
        super(name);
        this.owner = fileSubmenu;
    }

    public void actionPerformed(ActionEvent e) {
        this.owner.context.reload();
    }
}
