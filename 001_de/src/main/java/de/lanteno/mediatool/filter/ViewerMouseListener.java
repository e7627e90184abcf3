/*
 * On each mouse press on a component it is attached to, asks for keyboard focus to move to the
 * viewer.
 */
package de.lanteno.mediatool.filter;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ViewerMouseListener extends MouseAdapter {
    final MediaViewerPanel viewer;

    ViewerMouseListener(MediaViewerPanel viewer) {
        this.viewer = viewer;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        viewer.requestFocusInWindow();
    }
}
