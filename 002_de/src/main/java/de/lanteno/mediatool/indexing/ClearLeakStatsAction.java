/*
 * Development menu action whose title, passed to the superclass as the action name, becomes the
 * menu item text; performing it resets the statistics collected by the shared leak listener.
 */
package de.lanteno.mediatool.indexing;

import de.lanteno.mediatool.menu.DevelSubmenu;
import de.lanteno.mediatool.MediaTool;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ClearLeakStatsAction extends AbstractAction {
    final DevelSubmenu owner;

    public ClearLeakStatsAction(DevelSubmenu owner, String actionTitle) {
        super(actionTitle);
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Clears the global leak tracker's statistics; the owner is not used.
        MediaTool.debugListener.clear();
    }
}
