/*
 * Runs a marker Excel export off the event dispatch thread and reports its outcome. The background
 * step copies the dialog's options and target file into the action's formatter. It hands the
 * provider fresh copies of the item list, plus the clip list for multi-selections, and attaches a
 * listener that ticks the progress dialog per marker or per item. It then runs the provider
 * synchronously. When the work ends, done finishes the progress dialog, may open the written file,
 * and turns failures into error dialogs while only logging cancellation.
 */
package de.lanteno.mediatool.export2;

import com.google.common.collect.Lists;

import de.lanteno.media.components.metadata.ExtractionListener;
import de.lanteno.media.components.export.excel.ExportOptions;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.export3.ExportMarkerExcelAction;
import de.lanteno.swing.ProgressDialog;

import java.awt.Desktop;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class ExportTask extends SwingWorker<Void, Void> {

	final ExportOptions model;

	final File file;

	final boolean multiSelection;

	final ProgressDialog progress;

	final Window owner;

	final ExportMarkerExcelAction action;

	public ExportTask(final ExportMarkerExcelAction action,
			final ExportOptions model,
			final File file,
			final boolean multiSelection,
			final ProgressDialog progress,
			final Window owner) {

		this.action = action;
		this.model = model;
		this.file = file;
		this.multiSelection = multiSelection;
		this.progress = progress;
		this.owner = owner;
	}

	/**
	 * Every setter runs before execute, because the provider uses its sink, items and listener
	 * while it runs; the result is always null.
	 */
	protected Void export() {
		action.itemFormatter.setItem(model);
		action.itemFormatter.setFile(file);
		action.exportOptionsProvider.setItems(Lists.newArrayList(action.itemSource));
		if (multiSelection) {
			action.exportOptionsProvider.setMarkers(Lists.newArrayList(action.clipSource));
		}
		action.exportOptionsProvider.setSink(action.itemFormatter);
		final ExtractionListener listener;
		// Multi-selections count markers and single selections count items, matching the two
		// listener types.
		if (multiSelection) {
			listener = new ExportProgressListener(this);
		} else {
			listener = new ExportStatusListener(this);
		}
		action.exportOptionsProvider.setListener(listener);
		action.exportOptionsProvider.execute();
		return null;
	}

	@Override
	protected void done() {
		progress.finish();
		// get rethrows what the background step threw, wrapped in ExecutionException, or throws
		// CancellationException if a listener cancelled the task.
		try {
			get();
			// action.layoutFlag is read at completion, so a change made during the export still
			// applies.
			if (action.layoutFlag) {
				action.log.debug("opening {}", file);
				Desktop.getDesktop().open(file);
			}
		} catch (IOException ex) {
			// Raised by Desktop.open when the written file cannot be opened.
			ErrorDialogs.showError(action.exportService, owner, ex);
		} catch (ExecutionException ex) {
			ErrorDialogs.showError(action.exportService, owner, ex.getCause());
		} catch (InterruptedException | CancellationException ex) {
			action.log.debug("Export canceled or interrupted: {}", ex);
		}
	}

	@Override
	protected Void doInBackground() {
		return export();
	}
}
