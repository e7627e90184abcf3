/*
 * Returns keyboard focus to the viewer after a popup menu closes. The request is posted with
 * invokeLater, so it runs after the menu has finished hiding rather than while the popup is still
 * handling the event.
 */
package de.lanteno.mediatool.filter;

import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class PopupFocusListener implements PopupMenuListener {
    final MediaViewerPanel viewer;

    PopupFocusListener(MediaViewerPanel viewer) {
        this.viewer = viewer;
    }

    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {}

    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        SwingUtilities.invokeLater(viewer::requestFocusInWindow);
    }

    @Override
    public void popupMenuCanceled(PopupMenuEvent e) {}
}
