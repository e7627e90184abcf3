/*
 * Developer menu action that raises the abort signal in the running process through the native
 * STDLib binding.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.jni.STDLib;
import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

class RaiseAbortSignalAction extends BaseAction {

  RaiseAbortSignalAction(final DevelSubmenu submenu, final String name) {
    super(name);
    this.submenu = submenu;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // Unless a signal handler intervenes, this ends the process.
    STDLib.raise(STDLib.sigAbrt);
  }

  final DevelSubmenu submenu;
}
