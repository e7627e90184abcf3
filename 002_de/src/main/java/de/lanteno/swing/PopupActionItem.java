package de.lanteno.swing;

import java.beans.PropertyChangeListener;

import javax.swing.Action;

class PopupActionItem
    extends ActionMenuItem
{

    final ActionPopupMenu popupMenu;

    PopupActionItem(final ActionPopupMenu popupMenu, final Action action) {
        super(null, action);
        this.popupMenu = popupMenu;
    }

    @Override
    protected PropertyChangeListener createActionPropertyChangeListener(final Action action) {
        // The popup's listener is preferred. The default one is created only when the popup
        // returns null.
        // The built item takes its action in the constructor, before this field is set.
        PropertyChangeListener listener = this.popupMenu != null ? this.popupMenu.createActionChangeListener(this) : null;

        if (listener == null) {
            listener = super.createActionPropertyChangeListener(action);
        }

        return listener;
    }

}
