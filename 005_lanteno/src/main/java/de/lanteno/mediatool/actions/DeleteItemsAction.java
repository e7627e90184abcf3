/*
 * Deletes the files selected in the library browser after the user confirms. actionPerformed
 * expands each selected item into the nodes to remove, splits them into writable and read-only
 * nodes, shows DeleteConfirmDialog, and on OK removes the nodes from the library model before
 * handing them to a DeleteItemsWorker. The worker logs through this action's logger and publishes
 * through its workspace, and it receives the same list the dialog showed.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.app.context.AppContext;
import de.lanteno.app.desktop.Application;
import de.lanteno.app.desktop.Selection;
import de.lanteno.app.desktop.SelectionModel;
import de.lanteno.base.CacheRecord;
import de.lanteno.content.FsNode;

import de.lanteno.content.RegularFile;
import de.lanteno.media.components.cache.MetadataCache;
import de.lanteno.media.components.container.ContainerRole;
import de.lanteno.media.components.container.ContainerTypes;
import de.lanteno.media.components.container.EssenceContainer;
import de.lanteno.media.components.container.MediaContainer;
import de.lanteno.media.components.mediamanager.ProviderRegistry;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.browse.BrowseItem;
import de.lanteno.mediatool.browse.LibraryModel;
import de.lanteno.mediatool.browse.LibraryUpdater;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing.dialog.ContentDialog;
import de.lanteno.swing.dialog.DialogOption;
import de.lanteno.swing.dialog.DialogResult;
import de.lanteno.swing.dialog.OptionDialog;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteItemsAction extends SelectionEnabledAction<BrowseItem> {

	/**
	 * Package-visible so DeleteItemsWorker logs through it.
	 */
	Logger logger = LoggerFactory.getLogger(getClass().getName());
	final ProviderRegistry workspace;
	private final MetadataCache mediaCache;
	private final AppContext chooser;

	@Inject
	public DeleteItemsAction(SelectionModel<BrowseItem> sel, Application injector, ProviderRegistry workspace, MetadataCache mc, AppContext chooser) {
		super(Resources.getText("Actions.Delete.Mnemonic"), sel, injector);
		this.workspace = workspace;
		this.mediaCache = mc;
		this.chooser = chooser;
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		Window window = EventWindows.windowOf(e);

		Selection<BrowseItem> selection = model.selection();

		List<FsNode> itemsToBeDeleted = new ArrayList<>();
		List<FsNode> ignoredItems = new ArrayList<>();
		for (BrowseItem bi : selection) {
			List<FsNode> entries = new ArrayList<>();
			boolean addItem = true;

			RegularFile item = bi.getMediaItem();

			// a primary essence stands for all items of its container
			try {
				MediaContainer c = mediaCache.getMediaContainer(item, true, false);
				// Only container types in SUPPORTED_TYPES are expanded; for any other container
				// just the selected file is deleted.
				if (c != null && ContainerTypes.SUPPORTED_TYPES.contains(c.getType())) {
					CacheRecord cr = c.getRecord(item);
					// When the selected file is the primary essence, the container's item list
					// replaces it: a clip whose container lists three files yields those three
					// entries, and the file is not added again on its own.
					if (cr != null && cr.kind == ContainerRole.PRIMARY_ESSENCE) {
						EssenceContainer ec = (EssenceContainer) cr.value;
						entries.addAll(ec.getItems());
						addItem = false;
					}
				}
			} catch (Exception ex) {
				// Any failure during detection is logged and the item is treated as a single file,
				// so deletion still goes ahead.
				logger.warn("Media container detection failed for item");
			}
			if (addItem) {
				entries.add(item);
			}

			for (FsNode i : entries) {
				// A node is deletable only when both its access and the node itself report
				// writable; every other node goes to ignoredItems and is only announced in the
				// dialog.
				if (i.getAccess().isWritable() && i.isWritable()) {
					itemsToBeDeleted.add(i);
				} else {
					ignoredItems.add(i);
				}
			}
		}

		// When every collected node is read-only, a warning replaces the confirmation and nothing
		// is deleted.
		if (itemsToBeDeleted.isEmpty()) {
			OptionDialog.showMessageTitled(window,
				Resources.getText("DeleteItems.Dialog.Messages.AllSelectedItemsAreReadOnly"),
				Resources.getText("DeleteItems.Dialog.Warnings.CannotDelete"),
				JOptionPane.WARNING_MESSAGE);
			return;
		}

		ContentDialog<Void> dialog = new DeleteConfirmDialog(this, window,
				Resources.getText("DeleteItems.Dialog.Title"),
				new DialogOption[]{DialogOption.CANCEL_BUTTON,
					DialogOption.OK_BUTTON,
					DialogOption.SHORT_MESSAGE},
				itemsToBeDeleted,
				ignoredItems);

		// The OK and Cancel buttons are relabeled Yes and No.
		dialog.setOkText(Resources.getText("Buttons.Yes"));
		dialog.setCancelText(Resources.getText("Buttons.No"));
		DialogResult result = dialog.showAndGetResult();

		if (result == DialogResult.OK) {
			ProgressDialog progress = new ProgressDialog(window, Resources.getText("DeleteItems.Dialog.ProgressMonitor.DeletingItems"));
			// The maximum is the number of nodes, because the worker advances the progress by one
			// per node.
			progress.setMaximum(itemsToBeDeleted.size());
			progress.show();

			LibraryModel libraryModel = injector.getInstance(LibraryModel.class);
			// Library entries are removed before deletion starts, so they leave the view even for
			// nodes that later fail to delete.
			LibraryUpdater.removeItems(libraryModel, itemsToBeDeleted);
			new DeleteItemsWorker(this, itemsToBeDeleted, progress, window).execute();
		}
	}
}
