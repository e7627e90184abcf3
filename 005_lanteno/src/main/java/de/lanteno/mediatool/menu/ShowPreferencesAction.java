package de.lanteno.mediatool.menu;

import de.lanteno.ui.actions.NamedAction;

import java.awt.event.ActionEvent;

class ShowPreferencesAction extends NamedAction {

    final FileSubmenu fileMenu;

    ShowPreferencesAction(FileSubmenu fileMenu, String name) {
        super(name);
        this.fileMenu = fileMenu;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // This delegates to the application context held by the File menu.
        fileMenu.context.showPreferences();
    }
}
