package de.lanteno.mediatool.menu;

import de.lanteno.jni.STDLib;
import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

class RaiseSecondSignalAction extends BaseAction {

    final DevelSubmenu submenu;

    RaiseSecondSignalAction(DevelSubmenu submenu, String name) {
        super(name);
        this.submenu = submenu;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // This raises STDLib.sigSegv in the running process through the native binding.
        STDLib.raise(STDLib.sigSegv);
    }
}
