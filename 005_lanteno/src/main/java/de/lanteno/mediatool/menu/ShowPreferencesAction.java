/*
 * Menu action that opens the application's preferences by calling showPreferences on the File
 * menu's application context.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

class ShowPreferencesAction extends BaseAction {

    final FileSubmenu fileMenu;

    ShowPreferencesAction(FileSubmenu fileMenu, String name) {
        super(name);
        this.fileMenu = fileMenu;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        fileMenu.context.showPreferences();
    }
}
