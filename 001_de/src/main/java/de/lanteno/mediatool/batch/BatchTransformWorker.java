/*
 * Background job that renders one still image per selected item and writes it to the file the
 * renamer plans for it. The loop runs off the event thread and publishes each written file.
 * process, on the event thread, registers each published file with the index and advances the
 * progress dialog. done reports a failure, closes the progress dialog and then runs the dialog's
 * base OK step.
 */
package de.lanteno.mediatool.batch;

import de.lanteno.base.Pair;
import de.lanteno.content.RegularFile;
import de.lanteno.content.StreamCopier;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.components.VideoFramePipeline;
import de.lanteno.media.components.SourceItem;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.rename.ProcessingException;
import de.lanteno.mediatool.stills.StillFrameExportSettings;
import de.lanteno.swing.ProgressDialog;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class BatchTransformWorker extends SwingWorker<Void, RegularFile> {
	final int totalCount;
	final StillFrameExportSettings settings;
	final BatchImageTransformDialog dialog;
	private ProgressDialog progressDialog;
	/**
	 * Only changed in process, which Swing runs on the event thread.
	 */
	private int processedCount;

	BatchTransformWorker(BatchImageTransformDialog batchImageTransformDialog, int totalCount, StillFrameExportSettings settings) {
		this.dialog = batchImageTransformDialog;
		this.totalCount = totalCount;
		this.settings = settings;
		progressDialog = new ProgressDialog(batchImageTransformDialog, Resources.getText("BatchImageTransformDialog.ProgressMonitor.Title"));
		processedCount = 0;
	}

	@Override
	protected Void doInBackground() {
		return transformImages();
	}

	protected Void transformImages() {
		progressDialog.setText(Resources.getText("BatchImageTransformDialog.ProgressMonitor.Labels.TransformImages"));
		progressDialog.setMaximum(totalCount);
		progressDialog.show();
		int count = 0;
		try {
			// Cancelling stops before the next item; files already written stay.
			for (final SourceItem selectedItem : dialog.selectedItems) {
				if(progressDialog.isCancelled()) {
					break;
				}
				dialog.log.debug("transforming {}", selectedItem.getItem());

				Pair targetPair;
				try {
					// count is the item's zero-based position in the loop and is passed to the
					// renamer as its index.
					targetPair = dialog.filenameGenerator.planRename(selectedItem, Integer.valueOf(count), dialog.destination);
				} catch (ProcessingException e) {
					dialog.log.warn("Exception computing filename for filename pattern '{}' and {}", dialog.destination.getPattern(), selectedItem, e);
					// On a naming failure the exception supplies a fallback pair, whose second
					// element is then used as the target file like a normal result.
					targetPair = e.getFunction();
				}

				// Anzahl wurde verwendet, d.h. wir zählen hoch
				count++;

				// Creates the target's missing parent folder only when the destination settings
				// ask for it.
				if(dialog.destination.getAutocreateDirectories() && !((RegularFile) targetPair.second).getParent().exists()) {
					((RegularFile) targetPair.second).getParent().create();
				}
				VideoFramePipeline exporter = settings.createExporter(selectedItem.getItem()).build();
				try {
					Iterator<MediaBuffer> extractorIt = exporter.iterator();
					// Only the first buffer the pipeline yields is written; all of its byte
					// buffers go to the file in order.
					MediaBuffer bb = extractorIt.next();
					WritableByteChannel writeChannel = ((RegularFile) targetPair.second).openWriteChannel();
					try {
						for (ByteBuffer nioBuf : bb.getBuffers()) {
							writeChannel.write(nioBuf);
						}
					} finally {
						StreamCopier.closeQuietly(writeChannel);
					}
					publish((RegularFile) targetPair.second);
				} finally {
					// Disposing in finally frees the pipeline even when writing fails.
					exporter.dispose();
				}
			}
			return null;
		} catch (IOException e1) {
			ErrorDialogs.showError(dialog.errorReporter, dialog, e1);
		}
		return null;
	}

	@Override
	protected void process(List<RegularFile> chunks) {
		for (RegularFile f : chunks) {
			// Counts files as they are registered, so progress follows completed writes rather
			// than the loop position.
			processedCount++;
			try {
				// Metadata failures are logged and skipped, so one file cannot block the progress
				// update.
				dialog.resourceManager.addMetadata(dialog.resourceManager.getMetadata(f));
			} catch (Exception e) {
				dialog.log.warn("error publishing resource changes: "+e.getMessage(), e);
			}
		}
		progressDialog.setProgress(processedCount);
		dialog.log.debug("processed {}", processedCount);
	}

	@Override
	protected void done() {
		// get rethrows a failure from the background run as ExecutionException.
		try {
			get();
		} catch (InterruptedException e) {
		} catch (ExecutionException e) {
			ErrorDialogs.showError(dialog.errorReporter, dialog, e.getCause());
		} finally {
			// Runs whether the batch succeeded or not, so the dialog completes its OK step either
			// way.
			progressDialog.finish();
			dialog.runBaseOk();
		}
	}
}
