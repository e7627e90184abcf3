/*
 * Edits the tags of the selected view items through a tags dialog. Once the dialog is confirmed,
 * tags from its items list that the tag store lacks are registered first. Then each selected
 * item's descriptive metadata drops the tags in the dialog's selection that the item has and gains
 * the tags from the items list that it lacks. Metadata is saved, and a change event is published,
 * only for items that actually changed. A failure on one item is shown in an error dialog, and the
 * loop goes on with the next item.
 */
package de.lanteno.mediatool.browser.actions;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import de.lanteno.base.Holder;
import de.lanteno.content.RegularFile;
import de.lanteno.swing2.SelectionModel;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.metadata.MediaItemId;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.index.TransferEvents;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.ItemSelection;
import de.lanteno.mediatool.filter.ViewItem;
import de.lanteno.mediatool.export2.ApSetPair;
import de.lanteno.mediatool.export2.TagsDialogProvider;
import de.lanteno.swing.EventWindows;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UntagAction extends TagItemsAction {

    private final IndexControl mediaManager;

    private final DescriptiveMetadataStore tagStore;

    private final TagsDialogProvider dialogFactory;

    private Logger log = LoggerFactory.getLogger(getClass().getName());

    @Inject
    public UntagAction(SelectionModel<ViewItem> selectionProvider, SwingApplication errorReporter,
        IndexControl mediaManager, DescriptiveMetadataStore tagStore, TagsDialogProvider dialogFactory) {
        // No action name is passed on; the parent also receives the selection model, error
        // reporter, index and tag store.
        super(null, selectionProvider, errorReporter, mediaManager, tagStore);

        this.mediaManager = mediaManager;
        this.tagStore = tagStore;
        this.dialogFactory = dialogFactory;
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        Window parent = EventWindows.windowOf(ev);

        ApSetPair tags = dialogFactory.newBuilder()
            .owner(parent)
            .selection(new ItemSelection(model.selection()))
            .build()
            .showForResult();

        // A null result is taken as cancellation.
        if (tags == null) {
            return;
        }

        // New tags are registered in the store before any item refers to them.
        if (tags.getItems() != null) {
            tags.getItems().forEach(tag -> {
                if (!tagStore.hasTag(tag)) {
                    tagStore.addTag(tag);
                }
            });
        }

        for (ViewItem item : model.selection()) {
            try {
                RegularFile file = item.getDetails();
                DescriptiveMetaData meta = file.adaptTo(DescriptiveMetaData.class);
                // checkState throws IllegalStateException for a file without descriptive metadata;
                // the catch below reports it and moves on.
                Preconditions.checkState(meta != null, "null DescriptiveMetaData returned for " + item);

                // Holder gives the lambdas below a flag they can set, since they cannot assign a
                // local variable.
                Holder<Boolean> changed = new Holder<>(false);
                // Copy taken before any change, so this pass's removals and additions do not
                // affect the later checks; e.g. a tag in both lists that the item has is removed
                // and not added back.
                ImmutableSet<MediaItemId> existingTags = ImmutableSet.copyOf(meta.getItems());
                if (tags.getSelection() != null) {
                    tags.getSelection().forEach(tag -> {
                        // Only tags the item actually has are dropped.
                        if (existingTags.contains(tag)) {
                            log.debug("Removing tag '{}' from {}", tag, item);
                            meta.add(tag); // the metadata's add drops the tag's assignments
                            changed.setValue(true);
                        }
                    });
                }
                if (tags.getItems() != null) {
                    tags.getItems().forEach(tag -> {
                        // Only tags the item lacks are added, so an item that already has them all
                        // stays unchanged.
                        if (!existingTags.contains(tag)) {
                            log.debug("Adding tag '{}' to {}", tag, item);
                            meta.addAll(tag);
                            changed.setValue(true);
                        }
                    });
                }

                // Unchanged items skip both the save and the metadata event.
                if (changed.get()) {
                    tagStore.saveMetadataForContext(file, meta);
                    TransferEvents.publishMetadataChanged(mediaManager, file, log);
                }
            } catch (Exception ex) {
                ErrorDialogs.showError(selectionProvider, EventWindows.windowOf(ev), "Error untagging", ex);
            }
        }
    }
}
