package de.lanteno.mediatool.menu;

import de.lanteno.jni.STDLib;
import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

class RaiseFirstSignalAction extends BaseAction {

    final DevelSubmenu submenu;

    RaiseFirstSignalAction(DevelSubmenu submenu, String name) {
        super(name);
        this.submenu = submenu;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // This raises STDLib.sigAbrt in the running process through the native binding.
        STDLib.raise(STDLib.sigAbrt);
    }
}
