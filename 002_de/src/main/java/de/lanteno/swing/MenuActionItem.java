package de.lanteno.swing;

import java.beans.PropertyChangeListener;

import javax.swing.Action;

class MenuActionItem
    extends ActionMenuItem
{

    final ActionMenu menu;

    MenuActionItem(final ActionMenu menu) {
        this.menu = menu;
    }

    @Override
    protected PropertyChangeListener createActionPropertyChangeListener(final Action action) {
        // The menu's listener is preferred. The item's own listener is created only when the menu
        // returns null.
        PropertyChangeListener listener = this.menu.createActionChangeListener(this);

        if (listener == null) {
            listener = super.createActionPropertyChangeListener(action);
        }

        return listener;
    }

}
