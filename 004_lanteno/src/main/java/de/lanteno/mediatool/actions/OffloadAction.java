/*
 * Starts an offload from the folder selected in the navigator. Each selection change re-checks
 * whether the first selected tree node holds a file folder or keyed folder, and enables the action
 * to match. When the action fires, that node is resolved to a device folder, the offload dialog is
 * shown for it, and the returned plan goes to OffloadService.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.app.core.ActionRegistry;
import de.lanteno.app.core.MediaSelection;
import de.lanteno.content.Folder;
import de.lanteno.media.components.offload.OffloadPlan;
import de.lanteno.media.components.offload.OffloadService;
import de.lanteno.media.components.mm.FolderKey;
import de.lanteno.media.components.mm.Volume;
import de.lanteno.media.components.mm.VolumeService;
import de.lanteno.mediatool.ErrorHandler;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.navigator.FileFolderNode;
import de.lanteno.mediatool.navigator.KeyedFolderNode;
import de.lanteno.mediatool.navigator.NavigatorViewPart;
import de.lanteno.mediatool.offload.OffloadDialogs;
import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing.dialogs.MessageDialogs;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.inject.Inject;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OffloadAction extends BaseAction {

	private static Logger logger = LoggerFactory.getLogger(OffloadAction.class);

	private final OffloadDialogs dialogs;
	private final OffloadService offloadHandler;
	private final VolumeService deviceLocator;

	@Inject
	public OffloadAction(
			ActionRegistry po,
			NavigatorViewPart navigator,
			OffloadDialogs dialogs,
			OffloadService offloadHandler,
			VolumeService deviceLocator) {
		// The label is the Navigator.Actions.Offload text passed through the Actions.Ellipsify
		// format. The navigator's selection source is the selection this action follows.
		super(Resources.formatText("Actions.Ellipsify", new Object[]{Resources.getString("Navigator.Actions.Offload")}), navigator.getSelectionSource(), po);
		this.dialogs = dialogs;
		this.offloadHandler = offloadHandler;
		this.deviceLocator = deviceLocator;

		// No change event has arrived yet, so the enabled state is computed once from the current
		// selection. Without this call, it stays at its initial value until the selection first
		// changes.
		selectionChanged(null, selectionSource.selection());
	}

	@Override
	public void selectionChanged(MediaSelection oldSelection, MediaSelection newSelection) {
		updateEnabled(newSelection);
	}

	private void updateEnabled(MediaSelection<TreePath> selection) {
		// With no VolumeService, the enabled state is left as it is.
		if (deviceLocator == null) {
			return;
		}

		setEnabled(isOffloadable(selection));
	}

	/**
	 * Only the first selected path is inspected, so a multi-selection whose first entry is a
	 * folder node counts as offloadable whatever the other entries are.
	 */
	private boolean isOffloadable(MediaSelection<TreePath> selection) {
		if (selection.isEmpty()) {
			return false;
		}

		DefaultMutableTreeNode node = (DefaultMutableTreeNode)selection.first().getLastPathComponent();
		Object folderNode = node.getUserObject();
		return folderNode instanceof FileFolderNode || folderNode instanceof KeyedFolderNode;
	}

	private Folder resolveDeviceFolder(MediaSelection<TreePath> selection) {
		if (selection.isEmpty()) {
			return null;
		}

		DefaultMutableTreeNode node = (DefaultMutableTreeNode)selection.first().getLastPathComponent();
		Object folderNode = node.getUserObject();

		// A keyed folder yields null when its key is unavailable. With no volume, the device
		// folder is resolved from the key's location; otherwise it is the volume's location. A
		// null volume falls through to the final null.
		if (folderNode instanceof KeyedFolderNode) {
			FolderKey folderKey = ((KeyedFolderNode)folderNode).getFolderKey();
			if (!folderKey.isAvailable()) {
				return null;
			}

			if (!folderKey.hasVolume()) {
				return deviceLocator.resolveDeviceFolder(folderKey.getLocation().getResource());
			}
			Volume volume = folderKey.getVolume();

			if (volume != null) {
				return volume.getLocation().getResource();
			}
		} else if (folderNode instanceof FileFolderNode) {
			return deviceLocator.resolveDeviceFolder(((FileFolderNode)folderNode).getFolder());
		}

		return null;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Window window = ComponentUtils.windowFor(e);

		Folder deviceFolder;
		try {
			// Any exception during resolution is reported with this action's owner and the event's
			// window, and the action stops.
			deviceFolder = resolveDeviceFolder(selectionSource.selection());
		} catch (Exception exception) {
			ErrorHandler.reportError(owner, window, "Error obtaining device folder for selection.", exception);
			return;
		}

		// An enabled action can still reach null here, for example a keyed folder that is no
		// longer available, so the user gets a warning instead of the dialog.
		if (deviceFolder == null) {
			MessageDialogs.showMessage(
					null,
					Resources.getString("OffloadingDialog.Warning.IllegalSource"),
					Resources.getString("OffloadingDialog.Title"),
					2);
			logger.debug(
				"Destination {} not available for offloading action, this shouldn't happen.",
				selectionSource.selection().first());
			return;
		}

		OffloadPlan offloadPlan = (OffloadPlan)dialogs.create().parent(window).source(deviceFolder).build().showAndWait();

		// A null result from the dialog means there is no plan, and nothing is submitted.
		if (offloadPlan == null) {
			return;
		}

		offloadHandler.submit(offloadPlan);
	}
}
