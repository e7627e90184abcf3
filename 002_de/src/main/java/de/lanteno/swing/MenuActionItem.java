package de.lanteno.swing;

import java.beans.PropertyChangeListener;

import javax.swing.Action;

class MenuActionItem
    extends ActionMenuItem
{

    final ActionMenu menu;

    MenuActionItem(final ActionMenu menu, final Action action) {
        super(null, action);
        this.menu = menu;
    }

    @Override
    protected PropertyChangeListener createActionPropertyChangeListener(final Action action) {
        // The menu's listener is preferred. The item's own listener is created only when the menu
        // returns null.
        // The built item takes its action in the constructor, before this field is set.
        PropertyChangeListener listener = this.menu != null ? this.menu.createActionChangeListener(this) : null;

        if (listener == null) {
            listener = super.createActionPropertyChangeListener(action);
        }

        return listener;
    }

}
