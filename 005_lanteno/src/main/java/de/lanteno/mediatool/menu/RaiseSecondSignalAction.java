package de.lanteno.mediatool.menu;

import de.lanteno.jni.STDLib;
import de.lanteno.ui.actions.NamedAction;

import java.awt.event.ActionEvent;

class RaiseSecondSignalAction extends NamedAction {

    final DevelSubmenu submenu;

    RaiseSecondSignalAction(DevelSubmenu submenu, String name) {
        super(name);
        this.submenu = submenu;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // This raises STDLib.SECOND_SIGNAL in the running process through the native binding.
        STDLib.raise(STDLib.SECOND_SIGNAL);
    }
}
