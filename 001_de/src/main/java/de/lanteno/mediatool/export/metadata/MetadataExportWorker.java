/*
 * Runs one metadata export on a background thread with the exporter and extraction task owned by
 * the action. Per-item progress arrives through publishProgress, is batched by SwingWorker and is
 * applied to the monitor on the event thread in process. When the work ends for any reason, done
 * closes the monitor and reports a failure or logs a cancellation.
 */
package de.lanteno.mediatool.export.metadata;

import com.google.common.collect.Lists;

import de.lanteno.swing2.Sequence;
import de.lanteno.media.components.i.b.metadata.DefaultOptions;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.swing.ProgressDialog;

import java.awt.Window;
import java.io.File;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class MetadataExportWorker extends SwingWorker<Void, Integer> {

	final File file;

	final Sequence selection;

	final ProgressDialog monitor;

	final Window owner;

	final MetadataExportAction action;

	MetadataExportWorker(final MetadataExportAction action, final File file, final Sequence selection, final ProgressDialog monitor, Window owner) {
		this.action = action;
		this.file = file;
		this.selection = selection;
		this.monitor = monitor;
		this.owner = owner;
	}

	/**
	 * The exporter and the task are shared fields of the action, so they are reconfigured on each
	 * run before execute: output file, options, items, sink and listener.
	 */
	protected Void exportInBackground() {
		action.exporter.setFile(file);
		action.exporter.setItem(new DefaultOptions());

		action.extractionTask.setItems(Lists.newArrayList(selection));
		action.extractionTask.setSink(action.exporter);

		final MetadataProgressListener listener = new MetadataProgressListener(this);
		action.extractionTask.setListener(listener);
		action.extractionTask.execute();
		return null;
	}

	// Lets the progress listener publish from outside the worker.
	void publishProgress(final Integer progress) {
		publish(progress);
	}

	@Override
	protected void process(List<Integer> progress) {
		// Each published value, always 1 here, adds to the monitor; a batch holds as many values
		// as publishes were coalesced.
		progress.forEach(monitor::increment);
	}

	@Override
	protected void done() {
		// The monitor is finished first, so it closes on success, failure and cancellation alike.
		monitor.finish();
		try {
			get();
		} catch (ExecutionException e) {
			ErrorDialogs.showError(action.app, owner, e.getCause());
		} catch (InterruptedException | CancellationException e) {
			MetadataExportAction.LOG.debug("Descriptive metadata export canceled or interrupted.", e);
		}
	}

	@Override
	protected Void doInBackground() {
		return exportInBackground();
	}
}
