/*
 * Deletes the files selected in the browser view after confirmation. For each selected item it
 * asks the metadata cache for the file's media handler, and for a raw-format primary essence the
 * shot's entries replace the file itself. The candidates are split by writability into deletable
 * items and warnings, and a DeleteConfirmDialog shows both. On OK, the detail views for these
 * items are disposed and a DeleteWorker removes the items in the background.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.base.Pair;
import de.lanteno.content.FsNode;
import de.lanteno.content.RegularFile;
import de.lanteno.core.feature.AppStore;
import de.lanteno.swing2.SelectionModel;
import de.lanteno.swing2.Sequence;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.components.format.EssenceRole;
import de.lanteno.media.components.format.MediaFormat;
import de.lanteno.media.components.format.MediaHandler;
import de.lanteno.media.components.format.ShotInfo;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.metadata.MediaMetadataCache;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.filter.BrowserView;
import de.lanteno.mediatool.filter.ViewItem;
import de.lanteno.mediatool.filter.ViewUtils;
import de.lanteno.swing.EventWindows;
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

public class DeleteAction extends SelectionBoundAction<ViewItem> {

    /**
     * DeleteWorker also uses this logger for its debug and warning output.
     */
    Logger logger = LoggerFactory.getLogger(this.getClass().getName());

    /**
     * Package-visible so that DeleteWorker can remove the metadata of deleted nodes through it.
     */
    final IndexControl workspace;
    private final MediaMetadataCache cacheManager;
    private final AppStore dataStore;

    @Inject
    public DeleteAction(
            SelectionModel<ViewItem> model,
            SwingApplication selectionProvider,
            IndexControl workspace,
            MediaMetadataCache cacheManager,
            AppStore dataStore) {
        super(
                Resources.getText("Actions.Delete.Mnemonic"),
                model,
                selectionProvider);
        this.workspace = workspace;
        this.cacheManager = cacheManager;
        this.dataStore = dataStore;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        Window window = EventWindows.windowOf(event);
        Sequence<ViewItem> sel = this.model.selection();
        // Collects the deletable nodes from all selected items, while warnings collects the rest
        // for the confirm dialog.
        List items = new ArrayList();
        List warnings = new ArrayList();
        for (ViewItem vi : sel) {
            // The nodes to consider for this one selected item: either the file itself or its
            // shot's entries.
            List targets = new ArrayList();
            RegularFile file = vi.getDetails();
            boolean includeVi = true;
            try {
                // A detection failure is not fatal. The exception is logged and the file alone is
                // still considered.
                MediaHandler handler = this.cacheManager.detectMediaContainer(file, true, false);
                if (handler != null
                        && MediaFormat.RAW_FORMAT_NAMES.contains(handler.getFormatName())) {
                    // Only a pair whose first value is PRIMARY_ESSENCE expands to the shot. Any
                    // other role, a null pair or a null handler keeps just the selected file.
                    Pair t = handler.findShot(file);
                    if (t != null) {
                        if (t.first == EssenceRole.PRIMARY_ESSENCE) {
                            // For example, selecting the primary clip of a raw shot with four
                            // entries adds those four entries, and the selected file itself is
                            // added only if it is among them.
                            targets.addAll(((ShotInfo) t.second).getEntries());
                            includeVi = false;
                        }
                    }
                }
            } catch (Exception e) {
                logger.warn("Media container detection failed for item");
            }
            if (includeVi) {
                targets.add(file);
            }
            // A node is deletable only when both getContainingFolder().canWrite() and canWrite() are true;
            // every other node goes to warnings and is not deleted.
            for (FsNode item : (List<FsNode>) targets) {
                if (item.getContainingFolder().canWrite()) {
                    if (item.canWrite()) {
                        items.add(item);
                    } else {
                        warnings.add(item);
                    }
                } else {
                    warnings.add(item);
                }
            }
        }
        // When nothing is writable the user gets a warning, and no confirmation or deletion
        // follows.
        if (items.isEmpty()) {
            JOptionPane.showMessageDialog(
                    window,
                    Resources.getText("DeleteItems.Dialog.Messages.AllSelectedItemsAreReadOnly"),
                    Resources.getText("DeleteItems.Dialog.Warnings.CannotDelete"),
                    JOptionPane.WARNING_MESSAGE);
        } else {
            ButtonDialog dialog = new DeleteConfirmDialog(
                    this,
                    window,
                    Resources.getText("DeleteItems.Dialog.Title"),
                    new ButtonType[]{
                        ButtonType.CANCEL_BUTTON,
                        ButtonType.OK_BUTTON,
                        ButtonType.SHORT_MESSAGE
                    },
                    items,
                    warnings);
            // The Yes and No labels replace the default OK and Cancel texts.
            dialog.setOkText(Resources.getText("Buttons.Yes"));
            dialog.setCancelText(Resources.getText("Buttons.No"));
            if (dialog.showDialog() == DialogResult.OK) {
                ProgressDialog progressDialog = new ProgressDialog(
                        window,
                        Resources.getText("DeleteItems.Dialog.ProgressMonitor.DeletingItems"));
                // One progress step per deletable node, and DeleteWorker advances it once per
                // node.
                progressDialog.setMaximum(items.size());
                progressDialog.show();
                // The detail views showing the doomed items are closed before the worker starts
                // removing the files.
                ViewUtils.disposeDetailViews(
                        this.selectionProvider.getInstance(BrowserView.class),
                        items);
                new DeleteWorker(
                        this,
                        items,
                        progressDialog,
                        window).execute();
            }
        }
    }
}
