/*
 * Clears chosen metadata categories from the cache for every folder under the navigator's selected
 * tree paths. actionPerformed asks for the categories in a ClearCacheDialog, collects the folders
 * from the selection, shows a progress dialog and starts a ClearCacheWorker, which reads the cache
 * field of this action. Enabled state follows the navigator selection through the base class.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.app.context.AppContext;
import de.lanteno.app.desktop.Application;
import de.lanteno.content.Folder;

import de.lanteno.media.components.cache.MetadataCache;
import de.lanteno.media.components.cache.MetadataType;
import de.lanteno.mediatool.ClearCacheDialog;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.navigator.MediaCollector;
import de.lanteno.mediatool.navigator.NavigatorModel;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.ProgressDialog;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.inject.Inject;
import javax.swing.tree.TreePath;

public class ClearCacheRecursiveAction extends SelectionEnabledAction<TreePath> {

	/**
	 * Package-visible so ClearCacheWorker can reach the cache.
	 */
	final MetadataCache cache;
	private final AppContext chooser;

	@Inject
	public ClearCacheRecursiveAction(Application injector, NavigatorModel model, MetadataCache cache, AppContext chooser) {
		// Watching the navigator's selected paths means the action is enabled only while at least
		// one tree path is selected.
		super(Resources.getMessage("Browser.Actions.ClearCacheRecursive"), model.getSelectedPaths(), injector);
		this.cache = cache;
		this.chooser = chooser;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Window window = EventWindows.windowOf(e);

		// The dialog starts with every category checked and in read-only mode.
		List<MetadataType> targets = ClearCacheDialog
			.builder()
			.window(window)
			.checkedByDefault(true)
			.readOnly(true)
			.source(chooser)
			.build()
			.showDialog();

		// A null or empty list means there is nothing to clear, for example when the dialog is
		// dismissed; no progress dialog is opened then.
		if (targets == null || targets.isEmpty()) {
			return;
		}

		List<Folder> items = MediaCollector.collectMedia(model.selection());
		ProgressDialog progress = new ProgressDialog(window, Resources.getMessage("ClearCacheDialog.ProgressDialog.Title"));
		progress.setTitle(Resources.getMessage("ClearCacheDialog.ProgressDialog.Title"));
		// The dialog is shown before the worker starts; the worker closes it in done.
		progress.show();

		new ClearCacheWorker(this, items, progress, targets, window).execute();
	}
}
