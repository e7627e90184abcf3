/*
 * Menu action that starts the application's services through the static MediaTool.debugListener.
 * It uses nothing from the event.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.mediatool.MediaTool;
import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

class StartServicesAction extends BaseAction {

    final DevelSubmenu submenu;

    StartServicesAction(DevelSubmenu submenu, String name) {
        super(name);
        this.submenu = submenu;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        MediaTool.debugListener.startServices();
    }
}
