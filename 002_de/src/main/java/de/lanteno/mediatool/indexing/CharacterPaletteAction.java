/*
 * Swing action that asks the shared NSApplication to bring its character palette to the front,
 * passing that same application object as the sender.
 */
package de.lanteno.mediatool.indexing;

import de.lanteno.apple.frameworks.appkit.NSApplication;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class CharacterPaletteAction extends AbstractAction {
    @Override
    public void actionPerformed(ActionEvent e) {
        NSApplication.sharedApplication().orderFrontCharacterPalette(NSApplication.sharedApplication());
    }
}
