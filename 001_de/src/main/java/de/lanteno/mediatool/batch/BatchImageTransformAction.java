/*
 * Menu action that starts a batch image transform on the current file selection. On activation it
 * hands the selection, an empty ordered resolution set and a progress dialog to a
 * SelectionScanWorker. That worker fills the set off the event thread and then opens the transform
 * dialog. It reads this action's injected fields, so they must be populated before actionPerformed
 * runs.
 */
package de.lanteno.mediatool.batch;

import de.lanteno.content.RegularFile;
import de.lanteno.mixins.Ignored;
import de.lanteno.swing2.SelectionModel;
import de.lanteno.swing2.Sequence;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.inject.Secondary;
import de.lanteno.media.av.Resolution;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.rename.PreviewComponents;
import de.lanteno.mediatool.rename.Renamer;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.ProgressDialog;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.swing.AbstractAction;
import javax.swing.SwingWorker;

public class BatchImageTransformAction extends AbstractAction implements BatchTransformAction {
	@Inject
	SelectionModel<RegularFile> selectionService;

	@Inject
	SwingApplication errorReporter;

	@Inject
	CustomConfigLoader settingsProvider;

	@Inject
	IndexControl resourceManager;

	@Inject
	Renamer filenameGenerator;

	@Inject
	PreviewComponents pickerFactory;

	/**
	 * A null name falls back to the localized default label.
	 */
	public BatchImageTransformAction(@Secondary @Ignored String name) {
		super(name != null ? name: Resources.getText("BatchImageTransformAction.Name"));
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		final Window parent = EventWindows.windowOf(e);
		// LinkedHashSet keeps each distinct size once and in scan order, so the first file's
		// resolution becomes the dialog's starting size.
		final Set<Resolution> resolutions = new LinkedHashSet<>();
		Sequence<RegularFile> selection = selectionService.selection();
		final ProgressDialog progressDialog = new ProgressDialog(parent, "");
		progressDialog.setMaximum(selection.size());

		SwingWorker<Void, Void> worker = new SelectionScanWorker(this, selection, resolutions, progressDialog, parent);
		worker.execute();
	}
}
