/*
 * Applies one fixed Rating to every selected file. The rating comes in through the constructor and
 * also sets the action's label. actionPerformed adapts each file to a MediaItem, saves the new
 * rating and publishes a modification event. Items are handled one at a time, so a failing item
 * shows an error dialog and the loop continues with the next.
 */
package de.lanteno.mediatool.browser.action;

import de.lanteno.app.Provided;
import de.lanteno.app.Service;
import de.lanteno.content.RegularFile;
import de.lanteno.media.components.index.MediaEventUtils;
import de.lanteno.media.components.index.MediaManager;
import de.lanteno.media.components.metadata.MediaItem;
import de.lanteno.media.components.metadata.Rating;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.actions.AbstractSelectionAction;
import de.lanteno.swing.SwingEvents;

import java.awt.event.ActionEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetRatingActionImpl extends AbstractSelectionAction<RegularFile> //
        implements SetRatingAction {

    private Logger log = LoggerFactory.getLogger(SetRatingAction.class);
    @Service
    private MediaManager mediaService;
    private final Rating rating;

    public SetRatingActionImpl(@Provided Rating rating) {
        super(ratingLabel(rating));
        this.rating = rating;
    }

    /**
     * UNRATED and REJECTED get localized labels; every other rating is labelled with the star
     * string from getStars.
     */
    private static String ratingLabel(Rating rating) {
        if (rating == Rating.UNRATED) {
            return Resources.getString("Rating.UNRATED");
        } else if (rating == Rating.REJECTED) {
            return Resources.getString("Rating.REJECTED");
        } else {
            return rating.getStars();
        }
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        for (RegularFile item : selection.selection()) {
            try {
                MediaItem mediaItem = item.adaptTo(MediaItem.class);
                mediaItem.setRating(rating);
                // Saved before the event is published, so listeners see the stored rating.
                mediaItem.save();

                log.debug("rated {} as {}", item, rating);
                MediaEventUtils.publishModification(mediaService, item, log);
            } catch (Exception e) {
                // One error dialog is shown for each failing item, with the inherited
                // actionFactory as its context.
                ErrorDialogs.showError( //
                        actionFactory, //
                        SwingEvents.findWindow(event), //
                        "Error setting rating", //
                        e);
            }
        }

    }

}
