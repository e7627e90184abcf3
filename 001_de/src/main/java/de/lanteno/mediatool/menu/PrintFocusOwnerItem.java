/*
 * Developer action that prints a FocusDebug description of the permanent focus owner's focus cycle
 * to standard error.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.swing.async.FocusDebug;
import de.lanteno.ui.action.BaseAction;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;

class PrintFocusOwnerItem extends BaseAction {
    final DevelSubmenu submenu;

    PrintFocusOwnerItem(DevelSubmenu submenu, String name) {
        super(name);
        this.submenu = submenu;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // The permanent owner is not changed by temporary focus changes, such as those a menu can
        // cause.
        Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().
                getPermanentFocusOwner();
        if (c == null) {
            System.err.println("no permanet focus owner");
        } else {
            System.err.println(FocusDebug.describeFocusCycle(c));
        }
    }
}
