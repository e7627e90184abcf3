/*
 * Writes one fixed Rating, chosen at construction, into the descriptive metadata of each selected
 * view item. Each item is saved and a metadata-changed event is published for it. The action's
 * name comes from ratingName.
 */
package de.lanteno.mediatool.browser.actions;

import de.lanteno.swing2.SelectionModel;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.content.RegularFile;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.index.TransferEvents;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.metadata.Rating;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.actions.SelectionBoundAction;
import de.lanteno.mediatool.filter.ViewItem;
import de.lanteno.swing.EventWindows;

import java.awt.event.ActionEvent;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RateAction extends SelectionBoundAction<ViewItem> {

    private final IndexControl metadataCatalog;
    private final DescriptiveMetadataStore metadataWriter;
    private final Rating rating;

    private Logger logger = LoggerFactory.getLogger(RateAction.class);

    @Inject
    public RateAction(SelectionModel<ViewItem> selectionModel,
                      SwingApplication errorReporter,
                      IndexControl metadataCatalog,
                      DescriptiveMetadataStore metadataWriter,
                      Rating rating) {
        super(ratingName(rating), selectionModel, errorReporter);
        this.metadataCatalog = metadataCatalog;
        this.metadataWriter = metadataWriter;
        this.rating = rating;
    }

    /**
     * UNRATED and REJECTED are named by localized texts; every other rating is named by its
     * symbol.
     */
    private static String ratingName(Rating rating) {
        if (rating == Rating.UNRATED) {
            return Resources.getText("Rating.UNRATED");
        }
        if (rating == Rating.REJECTED) {
            return Resources.getText("Rating.REJECTED");
        }
        return rating.getSymbol();
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Failures are handled per item: an error dialog appears and the loop goes on with the
        // remaining items.
        for (final ViewItem viewItem : model.selection()) {
            try {
                RegularFile o = viewItem.getDetails();
                DescriptiveMetaData metaData = o.adaptTo(DescriptiveMetaData.class);
                // The rating is written even if the item already has it, so every run saves and
                // publishes each selected item.
                metaData.setRating(rating);
                metadataWriter.saveMetadataForContext(o, metaData);
                logger.debug("rated {} as {}", viewItem, rating);
                TransferEvents.publishMetadataChanged(metadataCatalog, o, logger);
            } catch (Exception e) {
                ErrorDialogs.showError(selectionProvider, EventWindows.windowOf(event), "Error setting rating", e);
            }
        }
    }
}
