/*
 * Runs one XML export off the Swing event thread and finishes it on that thread. exportFile hands
 * the output file and options to the action's shared clip export job and makes that job the sink
 * of the action's extraction task over the selection. It then attaches an ExportProgressListener
 * and executes the task. Progress arrives as published counts that process adds to the dialog, and
 * done closes the dialog, then either opens the result or reports the failure.
 */
package de.lanteno.mediatool.browser.actions;

import com.google.common.collect.Lists;

import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;
import de.lanteno.swing2.Sequence;
import de.lanteno.media.components.metadata.ExtractionListener;
import de.lanteno.media.components.export.clip.ClipOptions;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.swing.ProgressDialog;

import java.awt.Desktop;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ExportWorker extends SwingWorker<Void, Integer> {

    final File outputFile;
    final ClipOptions settings;
    final Sequence<RegularFile> selection;
    final ProgressDialog progressMonitor;
    final Window owner;
    final ExportFcpXmlAction exportAction;

    ExportWorker(final ExportFcpXmlAction exportAction, final File file, final ClipOptions settings,
        final Sequence<RegularFile> selection, final ProgressDialog progressMonitor, final Window owner) {
        this.exportAction = exportAction;
        this.outputFile = file;
        this.settings = settings;
        this.selection = selection;
        this.progressMonitor = progressMonitor;
        this.owner = owner;
    }

    @Override
    protected Void doInBackground() {
        return exportFile();
    }

    protected Void exportFile() {
        // The same injected job and task serve every export, so both are fully reconfigured here
        // before execute.
        exportAction.exportJob.setFile(outputFile);
        exportAction.exportJob.setItem(settings);

        exportAction.exporter.setItems(Lists.newArrayList(selection));
        exportAction.exporter.setSink(exportAction.exportJob);

        ExtractionListener progressListener = new ExportProgressListener(this);
        // The listener publishes one step per processed item and cancels this worker when the
        // progress dialog is cancelled.
        exportAction.exporter.setListener(progressListener);

        exportAction.exporter.execute();

        return null;
    }

    /**
     * Makes {@link #publish(Object[])} available to the progress listener.
     */
    void publishProgress(final Integer... chunks) {
        publish(chunks);
    }

    @Override
    protected void process(final List<Integer> chunks) {
        // Each chunk is a step count; e.g. three items processed between updates arrive as [1, 1,
        // 1] and advance the dialog by three.
        chunks.forEach(progressMonitor::increment);
    }

    @Override
    protected void done() {
        // The dialog is finished before get, so it closes whether the export succeeded, failed or
        // was cancelled.
        progressMonitor.finish();
        try {
            get();

            // temp file mode always opens the exported file
            if (exportAction.tempFileMode || exportAction.openAfterExport) {
                // Reached only after a successful get; without a selected service the file is
                // opened with the desktop's default handler.
                if (exportAction.selectedService != null) {
                    exportAction.selectedService.projectFor(FileUtils.toItem(outputFile)).release();
                } else {
                    ExportFcpXmlAction.LOG.warn("could not find FCPXML services, using desktop default");
                    Desktop.getDesktop().open(outputFile);
                }
            }
        } catch (IOException | ExecutionException ex) {
            // Exceptions thrown by the export arrive wrapped in ExecutionException, so their cause
            // is shown; an IOException comes from opening the result.
            ErrorDialogs.showError(exportAction.errorReporter, owner,
                ex instanceof ExecutionException ? ex.getCause() : ex);
        } catch (InterruptedException | CancellationException ex) {
            // Cancellation through the progress dialog ends up here and is only logged.
            ExportFcpXmlAction.LOG.debug("Export canceled or interrupted: {}", ex);
        }
    }
}
