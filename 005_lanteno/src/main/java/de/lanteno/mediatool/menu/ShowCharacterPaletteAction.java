/*
 * Opens the system character palette through the native NSApplication binding, passing the shared
 * application as the sender. The stored edit menu is not involved.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.apple.frameworks.appkit.NSApplication;
import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

class ShowCharacterPaletteAction extends BaseAction {

    final EditMenu editMenu;

    ShowCharacterPaletteAction(EditMenu editMenu, String name) {
        super(name);
        this.editMenu = editMenu;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        NSApplication.sharedApplication().orderFrontCharacterPalette(NSApplication.sharedApplication());
    }
}
