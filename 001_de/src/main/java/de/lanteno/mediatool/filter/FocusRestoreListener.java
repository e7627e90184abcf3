/*
 * Popup menu listener that hands keyboard focus back to the metadata panel whenever a popup menu
 * is about to close.
 */
package de.lanteno.mediatool.filter;

import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class FocusRestoreListener implements PopupMenuListener {
    final AVMetaDataPanel panel;

    FocusRestoreListener(AVMetaDataPanel panel) {
        this.panel = panel;
    }

    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {

    }

    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        // invokeLater defers the focus request until the popup has finished hiding, instead of
        // running it in the middle of that event.
        SwingUtilities.invokeLater(panel::requestFocusInWindow);
    }

    @Override
    public void popupMenuCanceled(PopupMenuEvent e) {

    }
}
