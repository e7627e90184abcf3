/*
 * Runs the Excel export on a SwingWorker background thread and handles the outcome on the event
 * thread. runExport configures the owner's shared exporter, builds the export over the current
 * selection and attaches a listener that advances the progress dialog. done closes that dialog,
 * then opens the file or reports the failure.
 */
package de.lanteno.mediatool.excelexport;

import com.google.common.collect.Lists;

import de.lanteno.media.components.env.ExportEnvironment;
import de.lanteno.media.components.cache.settings.excel.ExcelExportSettings;
import de.lanteno.media.components.cache.export.ExporterBuilder;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.swing.ProgressDialog;

import java.awt.Desktop;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ExcelExportTask extends SwingWorker<Void, Void> {

    final ProgressDialog progress;
    final File outputFile;
    final boolean useFilter;
    final ExcelExportSettings settings;
    final Window window;
    final ExcelExportAction owner;

    ExcelExportTask(ExcelExportAction owner, final ExcelExportSettings settings, final File targetFile, final boolean useFilter, final ProgressDialog progress, Window window) {
        super();
        this.settings = settings;
        this.outputFile = targetFile;
        this.useFilter = useFilter;
        this.progress = progress;
        this.window = window;
        this.owner = owner;
    }

    @Override
    protected Void doInBackground() {

        final Void result = runExport();
        return result;
    }

    protected Void runExport() {

        // The exporter lives on the owner, so its settings and output file are set before each
        // run.
        owner.exporter.setSettings(settings);
        owner.exporter.setOutputFile(outputFile);

        ExporterBuilder exporterBuilder = owner.exportService.newBuilder(owner.exporter).items(Lists.newArrayList(owner.selection)).overwrite(true).sourceEnvironment(ExportEnvironment.current()).targetEnvironment(ExportEnvironment.current());

        // With a filter, the filter items are passed and ExportCancelListener receives progress;
        // otherwise ExportProgressListener does. Both cancel this task when the dialog is
        // cancelled.
        if (useFilter) {
            exporterBuilder.filter(Lists.newArrayList(owner.filterItems)).listener(new ExportCancelListener(this, progress));
        } else {
            exporterBuilder.listener(new ExportProgressListener(this, progress));
        }

        exporterBuilder.build().run();

        return null;
    }

    @Override
    protected void done() {

        // The progress dialog is finished before get(), so it closes on success, failure and
        // cancellation alike.
        progress.finish();

        try {

            get();

            // Reached only when get() returned normally, so a cancelled or failed export never
            // opens the file.
            if (owner.openAfterExport) {
                owner.logger.debug("opening {}", outputFile);
                Desktop.getDesktop().open(outputFile);
            }

        } catch (final IOException | ExecutionException ex) {

            // an ExecutionException wraps the export failure, an IOException is the failure itself
            ErrorDialogs.showError(owner.errorContext, window, ex instanceof ExecutionException ? ex.getCause() : ex);

        } catch (final InterruptedException | CancellationException ex) {
            owner.logger.debug("Export canceled or interrupted: {}", ex);
        }
    }
}
