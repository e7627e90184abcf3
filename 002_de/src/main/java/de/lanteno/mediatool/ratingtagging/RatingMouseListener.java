/*
 * Mouse handling for a rating widget: entering and leaving set its hover flag and repaint it so
 * the clear icon appears or disappears, and a press on an enabled widget sets the rating from the
 * press's x position.
 */
package de.lanteno.mediatool.ratingtagging;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class RatingMouseListener extends MouseAdapter {
    final RatingWidget owner;

    RatingMouseListener(RatingWidget owner) {
        this.owner = owner;
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        owner.hovered = true;
        owner.repaint();
    }

    @Override
    public void mouseExited(MouseEvent e) {
        owner.hovered = false;
        owner.repaint();
    }

    @Override
    public void mousePressed(MouseEvent e) {
        if (!owner.isEnabled()) {
            return;
        }

        owner.setRatingFromX(e.getX());
    }
}
