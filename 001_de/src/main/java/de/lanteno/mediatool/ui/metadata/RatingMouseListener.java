package de.lanteno.mediatool.ui.metadata;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Sets the rating of its {@link RatingStars} from where the user clicks.
 */
class RatingMouseListener extends MouseAdapter {

    final RatingStars owner;

    RatingMouseListener(RatingStars owner) {
        this.owner = owner;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        owner.setRatingFromX(e.getX());
    }
}
