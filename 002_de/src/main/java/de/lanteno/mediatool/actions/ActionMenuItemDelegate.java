/*
 * A menu item with a title whose isEnabled asks the given Action each time, so the item follows
 * that action's state without a listener.
 */
package de.lanteno.mediatool.actions;

import javax.swing.Action;
import javax.swing.JMenuItem;

final class ActionMenuItemDelegate extends JMenuItem {
    
    
    final Action action;
    
    ActionMenuItemDelegate(String title, Action action) {

        super(title);
        this.action = action;
    }
    
    @Override
    public boolean isEnabled() {
    
        return action.isEnabled();
    }
    

}
