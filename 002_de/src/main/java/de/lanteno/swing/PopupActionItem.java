package de.lanteno.swing;

import java.beans.PropertyChangeListener;

import javax.swing.Action;

class PopupActionItem
    extends ActionMenuItem
{

    final ActionPopupMenu popupMenu;

    PopupActionItem(final ActionPopupMenu popupMenu) {
        this.popupMenu = popupMenu;
    }

    @Override
    protected PropertyChangeListener createActionPropertyChangeListener(final Action action) {
        // The popup's listener is preferred. The default one is created only when the popup
        // returns null.
        PropertyChangeListener listener = this.popupMenu.createActionChangeListener(this);

        if (listener == null) {
            listener = super.createActionPropertyChangeListener(action);
        }

        return listener;
    }

}
