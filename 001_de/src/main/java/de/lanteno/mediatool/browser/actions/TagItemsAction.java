/*
 * Adds one media item id to the descriptive metadata of every item selected in the view. For each
 * item it adapts the item's file to DescriptiveMetaData and adds the id. It then saves through the
 * store and publishes a metadata-changed event through the index writer. A failure on one item
 * shows an error dialog and the loop continues with the rest.
 */
package de.lanteno.mediatool.browser.actions;

import com.google.common.base.Preconditions;

import de.lanteno.content.RegularFile;
import de.lanteno.swing2.SelectionModel;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.index.TransferEvents;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.metadata.MediaItemId;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.actions.SelectionBoundAction;
import de.lanteno.mediatool.filter.ViewItem;
import de.lanteno.swing.EventWindows;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TagItemsAction extends SelectionBoundAction<ViewItem>
{
    private final MediaItemId tag;
    private final IndexControl writer;
    private final DescriptiveMetadataStore store;

    private Logger logger = LoggerFactory.getLogger(getClass().getName());

    @Inject
    public TagItemsAction(final MediaItemId tag, final SelectionModel<ViewItem> selectionProvider, final SwingApplication app, final IndexControl writer, final DescriptiveMetadataStore store)
    {
        // A null tag labels the action with the generic tags text instead of a tag name.
        super(tag != null ? tag.getName() : Resources.getText("Browser.Actions.Tags"), selectionProvider, app);
        this.tag = tag;
        this.writer = writer;
        this.store = store;
    }

    @Override
    public void actionPerformed(final ActionEvent event)
    {
        final Window window = EventWindows.getWindow(event);
        tagItems(tag, window);
    }

    /**
     * Takes the tag as a parameter rather than reading the field; actionPerformed passes the tag
     * given at construction.
     */
    protected void tagItems(final MediaItemId tag, final Window window)
    {
        logger.debug("tagging selection {} with {}", model.selection(), tag);

        for (final ViewItem item : model.selection())
        {
            final RegularFile file = item.getDetails();
            try
            {
                final DescriptiveMetaData metaData = file.adaptTo(DescriptiveMetaData.class);
                // A null adaptation becomes an exception, so it is reported for that file like any
                // other failure.
                Preconditions.checkState(metaData != null, "null DescriptiveMetaData returned for " + file);
                metaData.addAll(new MediaItemId[] { tag });
                store.saveMetadataForContext(file, metaData);
                TransferEvents.publishMetadataChanged(writer, file, logger);
            }
            catch (final Exception ex)
            {
                ErrorDialogs.showError(selectionProvider, window, "Error tagging", ex);
            }
        }
    }

}
