/*
 * Any mouse press on a component this listener is attached to moves keyboard focus back to the
 * owning ImageViewer.
 */
package de.lanteno.mediatool.browse;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class FocusOnClickListener extends MouseAdapter {
    final ImageViewer owner;

    FocusOnClickListener(ImageViewer owner) {
        this.owner = owner;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        owner.requestFocusInWindow();
    }
}
