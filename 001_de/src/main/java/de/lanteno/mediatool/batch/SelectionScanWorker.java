/*
 * Scans the selected files off the event thread to collect the distinct resolutions of their first
 * stream, then opens the batch transform dialog on the event thread. It fills the set handed in by
 * the action. done reads that set only after get has confirmed the scan finished.
 */
package de.lanteno.mediatool.batch;

import de.lanteno.content.RegularFile;
import de.lanteno.swing2.Sequence;
import de.lanteno.media.av.Resolution;
import de.lanteno.media.av.streams.StreamPair;
import de.lanteno.media.components.SourceItem;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.swing.ProgressDialog;

import java.awt.Window;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.swing.SwingWorker;

class SelectionScanWorker extends SwingWorker<Void, Void> {
	final BatchImageTransformAction bia;
	final Sequence<RegularFile> selection;
	final Set<Resolution> resolutions;
	final ProgressDialog progressDialog;
	final Window parent;

	SelectionScanWorker(BatchImageTransformAction batchImageTransformAction, final Sequence<RegularFile> selection, final Set<Resolution> resolutions, final ProgressDialog progressDialog, final Window parent) {
		bia = batchImageTransformAction;
		this.selection = selection;
		this.resolutions = resolutions;
		this.progressDialog = progressDialog;
		this.parent = parent;
	}

	@Override
	protected Void doInBackground() {
		return collectResolutions();
	}

	protected Void collectResolutions() {
		for (RegularFile regularFile : selection) {
			// Each file is adapted to its stream pair and the first stream's resolution is added;
			// duplicates collapse in the set.
			StreamPair frameAndSoundStream = regularFile.adaptTo(StreamPair.class);
			final Resolution resolution = frameAndSoundStream.getFirst().getResolution();
			resolutions.add(resolution);
		}
		return null;
	}

	@Override
	protected void done() {
		// Closed before get, so a failed scan does not leave the progress dialog open.
		progressDialog.finish();
		try {
		get();
		// Items are rebuilt from the selection service at this point, not from the scanned
		// sequence.
		List<SourceItem> items = StreamSupport.stream(bia.selectionService.selection().spliterator(), false)
				.map(SourceItem::of)
				.collect(Collectors.toList());
		BatchImageTransformDialog batchImageTransformDialog = new BatchImageTransformDialog(bia.errorReporter, parent, bia.settingsProvider, bia.resourceManager, bia.filenameGenerator, bia.pickerFactory, items, resolutions);
		batchImageTransformDialog.showDialog();
	} catch (InterruptedException e) {
	} catch (ExecutionException e) {
		// A scan failure shows the error and opens no dialog.
		ErrorDialogs.showError(bia.errorReporter, parent, e.getCause());
	}
	}
}
