/*
 * Runs the owner dialog's input analysis on a SwingWorker background thread, and in done, on the
 * event thread, writes the result back into the dialog's sourceInfo and needsAnalysis fields. On
 * success or failure the progress dialog is hidden, and the optional onDone callback is queued
 * only when get() raised no ExecutionException.
 */
package de.lanteno.mediatool.transcoding;

import de.lanteno.media.components.options.InputAnalysis;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.swing.ProgressDialog;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

class AnalyzeWorker extends SwingWorker {

    final TranscodingDialog owner;
    final ProgressDialog progress;
    final Runnable onDone;

    AnalyzeWorker(TranscodingDialog owner, ProgressDialog progress, Runnable onDone) {
        this.owner = owner;
        this.progress = progress;
        this.onDone = onDone;
    }

    @Override
    protected Object doInBackground() {
        return analyze();
    }

    protected InputAnalysis analyze() {
        return owner.transcodeService.analyze(owner.inputs);
    }

    @Override
    protected void done() {
        try {
            // get() does not wait here, because done runs after doInBackground has finished.
            owner.sourceInfo = (InputAnalysis)get();
            owner.needsAnalysis = false;
        } catch (InterruptedException e) {
            // ignore
        } catch (ExecutionException e) {
            // Cleared on failure as well; the early return below skips onDone, so the follow-up
            // runs only after a successful or interrupted get.
            owner.needsAnalysis = false;

            owner.log.error("Error analyzing input", e.getCause());
            progress.hide();

            ErrorDialogs.showError(
                    owner.errorReporter,
                    owner.getOwner(),
                    "Error analyzing input",
                    e.getCause());

            return;
        }

        progress.hide();

        if (onDone != null) {
            SwingUtilities.invokeLater(onDone);
        }
    }
}
