/*
 * Action bound to one tag, or to none, that updates the descriptive metadata of each selected
 * file. Given a tag at construction, it calls add with that tag on each file's metadata; without
 * one, it calls add for each tag the metadata already holds. Each file is then saved and a
 * metadata-changed event is published. A failure on one file shows an error dialog and the loop
 * goes on with the next.
 */
package de.lanteno.mediatool.browser.actions;

import com.google.common.base.Preconditions;

import de.lanteno.content.RegularFile;
import de.lanteno.inject.Primary;
import de.lanteno.inject.Secondary;
import de.lanteno.support.events.EventBus;
import de.lanteno.swing2.SelectionModel;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.index.TransferEvents;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.metadata.MediaItemId;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.mixins.Ignored;
import de.lanteno.swing.EventWindows;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoveTagsActionImpl extends AbstractAction implements RemoveTagsAction
{
    private Logger logger = LoggerFactory.getLogger(getClass().getName());

    private MediaItemId tag;

    @Primary
    private EventBus context;
    @Primary
    private IndexControl writer;
    @Primary
    private DescriptiveMetadataStore store;
    @Secondary
    private SelectionModel<RegularFile> selection;
    @Secondary
    private SwingApplication owner;

    /**
     * A null knownTag gives the label for all tags and makes actionPerformed go over every tag of
     * each file.
     */
    public RemoveTagsActionImpl(final @Ignored @Secondary MediaItemId knownTag)
    {
        super(knownTag != null ? knownTag.getName() : Resources.getText("Choice.All"));
        this.tag = knownTag;
    }

    @Override
    public void actionPerformed(final ActionEvent event)
    {
        logger.debug("Removing " + (tag != null ? tag : "all tags") + " from selection " + selection.selection());
        for (final RegularFile item : selection.selection())
        {
            try
            {
                final DescriptiveMetaData metaData = item.adaptTo(DescriptiveMetaData.class);
                // A null adaptation becomes an exception, so it is reported for that file by the
                // catch below.
                Preconditions.checkState(metaData != null, "null DescriptiveMetaData returned for " + item);
                if (tag != null)
                {
                    metaData.add(tag);
                }
                else
                {
                    // remove all tags
                    for (final MediaItemId tag : metaData.getItems())
                    {
                        metaData.add(tag);
                    }
                }
                store.saveMetadataForContext(item, metaData);
                TransferEvents.publishMetadataChanged(writer, item, logger);
            }
            catch (final Exception ex)
            {
                // Errors are shown one file at a time, so a selection with several failing files
                // opens several dialogs.
                ErrorDialogs.showError(owner, EventWindows.getWindow(event), "Error untagging", ex);
            }
        }
    }
}
