/*
 * Menu action that opens the application's preferences by delegating to the container reached
 * through the owning file submenu.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

class ApplicationPreferencesAction extends BaseAction {

  ApplicationPreferencesAction(final FileSubmenu fileMenu, final String name) {
    super(name);
    this.fileMenu = fileMenu;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // Uses the same shared container field as the exit action.
    this.fileMenu.container.showPreferences();
  }

  final FileSubmenu fileMenu;
}
