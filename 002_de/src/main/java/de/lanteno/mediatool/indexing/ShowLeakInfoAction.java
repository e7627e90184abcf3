/*
 * Development menu action whose constructor title becomes the action name and thus the menu item
 * text; performing it asks the shared leak listener to log the leaks it has recorded.
 */
package de.lanteno.mediatool.indexing;

import de.lanteno.mediatool.menu.DevelSubmenu;
import de.lanteno.mediatool.MediaTool;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ShowLeakInfoAction extends AbstractAction {
    final DevelSubmenu owner;

    public ShowLeakInfoAction(DevelSubmenu owner, String actionTitle) {
        super(actionTitle);
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Works on the global MediaTool.debugListener; the owner is not used.
        MediaTool.debugListener.logLeaks();
    }
}
