/*
 * Menu action that stops the application's services through the static MediaTool.debugListener,
 * the counterpart of StartServicesAction.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.mediatool.MediaTool;
import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

class StopServicesAction extends BaseAction {

    final DevelSubmenu submenu;

    StopServicesAction(DevelSubmenu submenu, String name) {
        super(name);
        this.submenu = submenu;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        MediaTool.debugListener.stopServices();
    }
}
