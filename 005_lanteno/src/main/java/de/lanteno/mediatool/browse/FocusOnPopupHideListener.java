/*
 * When a popup menu is about to close, keyboard focus goes back to the owning ImageViewer.
 */
package de.lanteno.mediatool.browse;

import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class FocusOnPopupHideListener implements PopupMenuListener {
    final ImageViewer owner;

    FocusOnPopupHideListener(ImageViewer owner) {
        this.owner = owner;
    }

    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
    }

    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        // The focus request is deferred with invokeLater so that it runs after the popup has
        // finished hiding, not in the middle of the hide.
        SwingUtilities.invokeLater(owner::requestFocusInWindow);
    }

    @Override
    public void popupMenuCanceled(PopupMenuEvent e) {
    }
}
