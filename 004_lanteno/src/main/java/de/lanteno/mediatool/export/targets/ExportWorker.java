/*
 * Runs the export off the Swing event thread and reports back on it. doInBackground sets the
 * output file and options on the injected writer, then builds a task over the selection with a
 * progress listener and runs it. Progress chunks published by the listener advance the progress
 * dialog. done closes that dialog, then either opens the written file or reports the failure.
 */
package de.lanteno.mediatool.export.targets;

import com.google.common.collect.Lists;

import de.lanteno.core.actions.MediaSelection;
import de.lanteno.media.components.cache.options.fcpxml.ExportOptions;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.model.util.IndexStore;
import de.lanteno.swing.ProgressDialog;

import java.awt.Desktop;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.swing.SwingWorker;

class ExportWorker extends SwingWorker {
    final File outputFile;
    final ExportOptions options;
    final MediaSelection selection;
    final ProgressDialog progressMonitor;
    final Window parentWindow;

    final ExportFcpXmlAction action;

    ExportWorker(
            ExportFcpXmlAction exportAction,
            File outputFile,
            ExportOptions options,
            MediaSelection selection,
            ProgressDialog progressMonitor,
            Window parentWindow) {
        this.action = exportAction;
        this.outputFile = outputFile;
        this.options = options;
        this.selection = selection;
        this.progressMonitor = progressMonitor;
        this.parentWindow = parentWindow;
    }

    /**
     * The writer is a single injected instance, so the output file and options are set on it
     * before the task is built.
     */
    protected Void runExport() {
        action.fcpXmlWriter.setOutputFile(outputFile);
        action.fcpXmlWriter.setOptions(options);
        action.exporter
                .create(action.fcpXmlWriter)
                .items(Lists.newArrayList(selection))
                .listener(new ExportProgressListener(this))
                .build()
                .run();

        return null;
    }

    // lets the progress listener reach the protected publish method
    void publishProgress(Integer... chunks) {
        // publish is protected in SwingWorker, so this wrapper lets the listener reach it.
        publish(chunks);
    }

    @Override
    protected void process(List chunks) {
        // Each chunk is one processed item and advances the progress dialog by that amount.
        chunks.forEach((Consumer<Integer>) progressMonitor::advance);
    }

    @Override
    protected void done() {
        // The progress dialog closes first, whether the export succeeded, failed or was cancelled.
        progressMonitor.finish();
        try {
            get();
            // The file is handed to an application only in send mode or when opening was
            // requested. Otherwise it is just written.
            if (action.sendToApplication || action.openAfterExport) {
                if (action.selectedApplication != null) {
                    action.selectedApplication.open(IndexStore.toMediaPath(outputFile)).start();
                } else {
                    ExportFcpXmlAction.logger.warn("could not find FCPXML services, using desktop default");
                    Desktop.getDesktop().open(outputFile);
                }
            }
        } catch (IOException | ExecutionException ex) {
            // The underlying cause of the failure is what the error dialog shows.
            ErrorDialogs.show(action.errorHandler, parentWindow, ex.getCause());
        } catch (InterruptedException | CancellationException ex) {
            // Cancelling from the progress dialog ends up here and is only logged.
            ExportFcpXmlAction.logger.debug("Export canceled or interrupted: {}", ex);
        }
    }

    @Override
    protected Object doInBackground() {
        return runExport();
    }
}
