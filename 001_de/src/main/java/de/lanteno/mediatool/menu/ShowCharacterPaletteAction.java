/*
 * Menu action that asks the shared macOS NSApplication to bring the system character palette to
 * the front, passing the application itself as the sender.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.apple.frameworks.appkit.NSApplication;
import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

class ShowCharacterPaletteAction extends BaseAction {

  ShowCharacterPaletteAction(final EditSubmenu menu, final String text) {
    super(text);
    this.editMenu = menu;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    NSApplication.sharedApplication().orderFrontCharacterPalette(NSApplication.sharedApplication());
  }

  final EditSubmenu editMenu;
}
