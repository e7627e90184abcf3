/*
 * Rating row: a star widget, created on first use, shows the common rating, or UNRATED when the
 * files differ. Every rating change goes through the KEEP/CHANGE logic of FieldEditor.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.media.components.metadata.Rating;
import de.lanteno.mediatool.ui.metadata.RatingStars;

import java.awt.Component;

class RatingEditor extends FieldEditor<Rating> {

    private RatingStars stars;

    RatingEditor(MultipleEditDialog dialog, String labelKey, Rating originalValue) {
        super(dialog, labelKey, originalValue);
    }

    protected RatingStars stars() {
        if (stars == null) {
            stars = new RatingStars(originalValue != null ? originalValue : Rating.UNRATED);
        }
        return stars;
    }

    protected Rating selectedRating() {
        return stars().getRating();
    }

    @Override
    protected void bindListeners() {
        // stars() has just assigned the field, so the listener can read it directly. With a null
        // original, any change selects CHANGE, even a change back to UNRATED, because UNRATED is
        // not equal to null.
        stars().addRatingListener(e -> {
            onValueChanged(stars.getRating());
        });
    }

    @Override
    protected Component inputComponent() {
        return stars();
    }

    @Override
    protected Rating currentValue() {
        return selectedRating();
    }
}
