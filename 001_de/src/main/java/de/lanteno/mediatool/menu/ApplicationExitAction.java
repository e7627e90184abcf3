/*
 * Menu action that asks the application container, reached through the owning file submenu, to
 * quit when triggered.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

class ApplicationExitAction extends BaseAction {

  ApplicationExitAction(final FileSubmenu fileMenu, final String name) {
    super(name);
    this.fileMenu = fileMenu;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // The container comes from the file submenu's package-visible field.
    this.fileMenu.container.requestQuit();
  }

  final FileSubmenu fileMenu;
}
