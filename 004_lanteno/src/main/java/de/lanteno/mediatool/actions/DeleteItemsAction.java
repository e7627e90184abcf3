/*
 * Deletes the writable files behind the selected media items. For each selected item it checks
 * whether the item is a media container with a primary essence. If so, it expands the item into
 * the files it contains; otherwise it keeps the item itself. The files are then split into
 * writable and read-only lists. If nothing is writable, a warning ends the action. Otherwise a
 * DeleteItemsDialog lists what will go, and after OK a DeleteItemsWorker deletes the writable list
 * behind a progress dialog. The worker logs through the logger field and reports deletions through
 * workspaceService.
 */
package de.lanteno.mediatool.actions;

import static de.lanteno.mediatool.Resources.getString;
import static de.lanteno.swing.ComponentUtils.getWindow;
import static de.lanteno.swing.dialog.MessageDialogs.showMessage;

import de.lanteno.app.action.ActionDataSource;
import de.lanteno.app.action.ActionRegistry;
import de.lanteno.app.action.MediaSelection;
import de.lanteno.app.feature.FeatureChecker;
import de.lanteno.base.Pair;
import de.lanteno.media.components.cache.MetaDataCache;
import de.lanteno.media.components.container.ContainedItems;
import de.lanteno.media.components.container.ContainerDetection;
import de.lanteno.media.components.container.EssenceType;
import de.lanteno.media.components.container.MediaStartup;
import de.lanteno.media.components.mm.VolumeService;
import de.lanteno.mediatool.filter.BrowseViewPartState;
import de.lanteno.mediatool.filter.MediaItem;
import de.lanteno.mediatool.filter.SelectionFilters;
import de.lanteno.content.FsNode;

import de.lanteno.resource.ResourceItem;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.dialog.DialogResult;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deletes the selected items.
 */
public class DeleteItemsAction extends BaseAction<MediaItem> {

    /**
     * Package-private because DeleteItemsWorker logs through owner.logger.
     */
    Logger logger = LoggerFactory.getLogger(getClass().getName());

    @Inject
    public DeleteItemsAction(ActionDataSource<MediaItem> dataSource, ActionRegistry reg, VolumeService sv, MetaDataCache mcs, FeatureChecker cf) {

        super(getString("Actions.Delete.Mnemonic"), dataSource, reg);

        workspaceService = sv; mediaService = mcs; cacheFilter = cf;
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        Window window = getWindow(e);
        // The selection is read once at the start. Later changes to it do not affect this run.
        MediaSelection<MediaItem> selection = dataSource.selection();

        // get writable items from selection; separate read only items

        List<FsNode> writable = new ArrayList();
        // Read-only entries are never deleted. They are only counted so that the dialog can warn
        // about them.
        List<FsNode> readOnly = new ArrayList();

        for(MediaItem m : selection) {

            // ensures all items of the container or the item itself are covered

            List<FsNode> items = new ArrayList<>();
            // The resource behind the media item, which is the fallback entry when no container
            // expansion happens.
            ResourceItem i = m.getItem();

            boolean isItem = true;

            try {

                // The detection result drives the choice between expanding the item into its
                // contained files and keeping the item itself.
                ContainerDetection cd = mediaService.detectContainer(i, true, false);

                if(cd != null && MediaStartup.CONTAINER_TYPES.contains(cd.getType())) {

                    // retrieve the primary essence only

                    Pair essence = cd.getEssence(i);

                    // Only a primary essence is expanded. Any other essence type, or a null pair,
                    // leaves isItem true, so the item itself is deleted.
                    if(essence != null && essence.first == EssenceType.PRIMARY_ESSENCE) {

                        items.addAll(((ContainedItems) essence.second).getItems());
                        isItem = false;
                    }
                }

            } catch(Exception ex) {

                // Any detection failure is only logged, and the item falls back to being deleted
                // as itself.
                logger.warn("Media container detection failed for item");
            }

            // if no media container could be detected simply add the selection itself

            if(isItem)
                items.add(i);

            // An entry is writable only if both its volume and the node itself are writable.
            // Example: a container on a writable volume with 3 contained files, plus one file on a
            // read-only volume, gives 3 writable entries and 1 read-only entry.
            for(FsNode r : items) {

                if(r.getVolume().isWritable() && r.isWritable())
                    writable.add(r);
                else
                    readOnly.add(r);
            }
        }

        // if the selection cannot be deleted at all show warning message and return

        if(writable.isEmpty()) {

            // Shown when every entry is read-only, or when container expansion yielded no files at
            // all.
            showMessage(
                window, getString("DeleteItems.Dialog.Messages.AllSelectedItemsAreReadOnly"),
                getString("DeleteItems.Dialog.Warnings.CannotDelete"),
                JOptionPane.WARNING_MESSAGE
            );

            return;
        }

        // inform the user which items will be affected and which not

        ButtonType[]  buttons = new ButtonType[] {

            ButtonType.CANCEL_BUTTON, ButtonType.OK_BUTTON, ButtonType.SHORT_MESSAGE
        };

        // The dialog gets both lists. It shows the writable paths and adds a notice if the
        // read-only list is not empty.
        ButtonDialog<Void> dialog = new DeleteItemsDialog(
            this, window, getString("DeleteItems.Dialog.Title"), buttons,
            writable, readOnly
        );

        // The primary and secondary buttons are relabelled to Yes and No.
        dialog.setPrimaryLabel(getString("Buttons.Yes"));
        dialog.setSecondaryLabel(getString("Buttons.No"));

        // Only OK starts the deletion. Any other result leaves everything untouched.
        if(dialog.showDialog() == DialogResult.OK) {

            ProgressDialog progressDialog = new ProgressDialog(
                window, getString("DeleteItems.Dialog.ProgressMonitor.DeletingItems")
            );

            // The maximum equals the writable count, and the worker publishes once per entry, so
            // the bar reaches the maximum when the loop finishes.
            progressDialog.setMaximum(writable.size());
            progressDialog.show();

            // The browse view state is updated with the writable list before the worker starts.
            SelectionFilters.update(context.get(BrowseViewPartState.class), writable);

            // The worker takes ownership of the writable list. When it finishes it removes the
            // deleted entries from that list.
            new DeleteItemsWorker(this, writable, progressDialog, window).execute();
        }
    }

    /**
     * Package-private so that DeleteItemsWorker can call publishDeletions.
     */
    final VolumeService workspaceService;
    private final MetaDataCache mediaService;
    private final FeatureChecker cacheFilter;
}
