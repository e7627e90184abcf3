/*
 * Runs the pre-analysis of a file selection off the event dispatch thread. For each file it may
 * extract technical metadata and a thumbnail, as the dialog's checkboxes say. A failure on one
 * file is logged and the loop goes on to the next. Each finished file is published so the progress
 * dialog can count it. When the run ends, an uncaught error is shown to the user and the progress
 * dialog is finished.
 */
package de.lanteno.mediatool.preanalyze;

import de.lanteno.base.PredicateFactory;
import de.lanteno.content.MediaType;
import de.lanteno.content.RegularFile;
import de.lanteno.media.codec.FitMode;
import de.lanteno.media.av.info.MediaContainer;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.swing2.Selection;
import de.lanteno.swing.ProgressDialog;

import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class PreanalyzeWorker extends SwingWorker<Void, RegularFile> {
	/**
	 * Changed only in process, which runs on the event dispatch thread.
	 */
	int processedCount = 0;
	final Selection selection;
	final ProgressDialog progressDialog;
	final PreanalyzeDialog dialog;

	PreanalyzeWorker(PreanalyzeDialog dialog, Selection selection, ProgressDialog progressDialog) {
		this.dialog = dialog;
		this.selection = selection;
		this.progressDialog = progressDialog;
	}

	@SuppressWarnings("unchecked")
	protected Void processFiles() {
		for (RegularFile curFile : (Selection<RegularFile>) selection) {
			// Cancellation is checked once per file, so a file already being processed is finished
			// first.
			if (progressDialog.isCancelled()) {
				break;
			}
			// Empty files are skipped without being published, so they never advance the progress
			// count.
			if (curFile.getSize() == 0L) {
				dialog.view.logger.warn("ignoring zero byte file " + curFile);
				continue;
			}

			// Technical metadata is gathered only for files whose format category is video or
			// audio. Adapting the file to a media container is the extraction step, and its
			// failure is only logged.
			if (PredicateFactory
					.anyOf(new MediaType[]{MediaType.VIDEO, MediaType.AUDIO}).apply(
							curFile.getFormat()
									.getCategory())
					&& dialog.technicalMetaBox.isSelected()) {
				try {
					curFile.adaptTo(MediaContainer.class);
				} catch (Exception e) {
					dialog.view.logger.warn("failed to extract technical metadata from " + curFile, e);
				}
			}

			if (dialog.thumbnailBox.isSelected()) {
				try {
					// Thumbnails are fitted into a 512 by 512 box that keeps the aspect ratio, and
					// every file type is tried.
					dialog.view.analyzer.extractThumbnail(
							curFile, 512, 512,
							FitMode.BOXFIT_KEEP_ASPECT_RATIO);
				} catch (Exception ex) {
					dialog.view.logger.warn("failed to extract thumbnail from " + curFile, ex);
				}
			}
			publish(curFile);
		}
		return null;
	}

	@Override
	protected void process(List<RegularFile> chunks) {
		// Several published files can arrive in one chunk list, so the count grows by the list
		// size rather than by one.
		processedCount += chunks.size();
		progressDialog.setProgress(processedCount);
	}

	@Override
	protected void done() {
		// get rethrows a failure from the background run wrapped in ExecutionException, and its
		// cause is what the error dialog shows.
		try {
			get();
		} catch (ExecutionException e) {
			ErrorDialogs.showError(dialog.view.application, dialog.parentWindow, e.getCause());
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			// Runs after success, error and interruption alike, so the progress dialog is always
			// finished.
			progressDialog.finish();
		}
	}

	@Override
	protected Void doInBackground() {
		return processFiles();
	}
}
