/*
 * Computes file mappings in the background and feeds them into the presenter's observable list.
 * doInBackground evaluates and validates one file at a time and publishes each result. process
 * appends the published batches on the Swing event thread, and done either starts over or
 * refreshes the OK state. The loop checks the presenter's shared flags before each file, so a
 * newer request or close stops work early.
 */
package de.lanteno.mediatool.filenaming;

import static de.lanteno.mediatool.filenaming.FileNamingPresenter.LOG;
import static de.lanteno.mediatool.filenaming.FileNamingPresenter.maxItems;

import de.lanteno.base.Pair;
import de.lanteno.content.RegularFile;
import de.lanteno.media.components.MediaEntry;

import java.util.HashSet;
import java.util.List;

import javax.swing.SwingWorker;

class MappingsUpdateWorker extends SwingWorker<Void, FileMapping> {

	final FileNamingPresenter presenter;

	MappingsUpdateWorker(FileNamingPresenter presenter) {
		this.presenter = presenter;
	}

	@Override
	protected Void doInBackground() {
		if (LOG.isDebugEnabled())
			LOG.debug("Starting mappings update worker on {} items", presenter.files.size());

		// i is both the index passed to evaluation and validation and the count compared with
		// maxItems.
		int i = 0;
		// One set for the whole run, so validateMapping can detect two files mapping to the same
		// output path.
		HashSet<String> newPaths = new HashSet<>();
		for (final MediaEntry media : presenter.files) {
			if (i >= maxItems)
				break;

			if (presenter.updateRequested.get()) {
				LOG.debug("Mapping update requested, cancelling running update");
				break;
			}

			if (!presenter.updating.get()) {
				LOG.debug("Mapping update stopped, cancelling running update");
				break;
			}

			try {
				Pair evaluation;
				MappingValidation status;
				try {
					evaluation = presenter.fileNamingStore.evaluate(media, i, presenter.settings);
					status = presenter.validateMapping((RegularFile) evaluation.b, i, newPaths);
				} catch (PatternEvaluationException evaluationException) {
					String key = (String) evaluationException.getEvaluation().getFailedValues().keySet().iterator().next();
					LOG.warn("Exception extracting value for '{}' while computing filename for filename pattern '{}' and {}",
							key, presenter.settings.getPattern(), media);
					evaluation = evaluationException.getPartialResult();
					// Keeps the partial result so the row still appears, marked WARNING, with the
					// first failed key as its param.
					status = new MappingValidation(ValidationProblem.PatternEvaluationError, Severity.WARNING, (RegularFile) evaluation.b, key);
				}
				LOG.trace("Computed mapping {}", evaluation);
				publish(new FileMapping(evaluation, status));
				i++;
			}
			catch (Exception e) {
				LOG.error("Error processing " + media + e.getMessage(), e);
				throw e;
			}
		}
		return null;
	}

	@Override
	protected void process(List<FileMapping> chunks) {
		if (LOG.isDebugEnabled())
			LOG.debug("Processing {} mappings", chunks.size());

		presenter.mappings.addAll(chunks);
	}

	@Override
	protected void done() {
		try {
			// A newer request arrived during this run, so the update starts over instead of
			// judging OK from a partial list.
			if (presenter.updateRequested.get()) {
				LOG.debug("Mappings update requested, current update has been canceled");
				// restart the update from a separate thread
				new Thread(() -> presenter.startUpdate()).start();
			} else if (presenter.updating.get()) {
				presenter.updateOkState();
				LOG.debug("Mappings update done");
			}
		} finally {
			presenter.updating.set(false);
			presenter.busyBinding.invalidate();
		}
	}
}
