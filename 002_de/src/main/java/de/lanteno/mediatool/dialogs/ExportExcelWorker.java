/*
 * Runs an Excel export of an ExportMarkerExcelAction's selection on a SwingWorker background
 * thread. exportFile configures the action's shared writer and exporter with the options, the
 * output file, the items and, when markers were selected, the markers. It then attaches a listener
 * that forwards progress and runs the export. done runs on the event thread, where it finishes the
 * progress dialog and reports any exception thrown during the export.
 */
package de.lanteno.mediatool.dialogs;

import com.google.common.collect.Lists;

import de.lanteno.file.FileUtils;
import de.lanteno.media.components.metadata.ExcelFormat;
import de.lanteno.media.components.metadata.ExportListener;
import de.lanteno.media.components.metadata.ExportOptions;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing.SwingEvents;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

class ExportExcelWorker extends SwingWorker {
    final ExportOptions settings;
    final File outputFile;
    final boolean useMarkers;
    final ProgressDialog progressMonitor;
    final ActionEvent event;
    final ExportMarkerExcelAction exportAction;

    ExportExcelWorker(ExportMarkerExcelAction exportAction,
                          ExportOptions settings,
                          File outputFile,
                          boolean useMarkers,
                          ProgressDialog progressMonitor,
                          ActionEvent event) {
        this.exportAction = exportAction;
        this.settings = settings;
        this.outputFile = outputFile;
        this.useMarkers = useMarkers;
        this.progressMonitor = progressMonitor;
        this.event = event;
    }

    protected Void exportFile() {
        // The format is set to XLS whatever the options held, which fits the .xls name proposed by
        // the action.
        settings.format = ExcelFormat.XLS;
        exportAction.excelWriter.setOptions(settings);
        exportAction.excelWriter.setOutput(FileUtils.toContent(outputFile));
        // Guava copies the selections into new lists before they are handed to the exporter.
        exportAction.exporter.setItems(Lists.newArrayList(exportAction.items));

        if (this.useMarkers) {
            exportAction.exporter.setMarkers(Lists.newArrayList(exportAction.markers));
        }

        exportAction.exporter.setWriter(exportAction.excelWriter);
        // Marker exports report progress per marker and item exports per item, matching the
        // progress maximum the action chose.
        ExportListener listener = this.useMarkers
            ? new ExportMarkerListener(this)
            : new ExportItemListener(this);
        exportAction.exporter.setListener(listener);
        exportAction.exporter.export();

        // Opening the file is posted to the event thread; a failure there goes to an error dialog
        // for the window of the original event.
        if (exportAction.openAfterExport) {
            File f = outputFile;

            SwingUtilities.invokeLater(() -> {
                try {
                    exportAction.logger.debug("opening {}", f);
                    Desktop.getDesktop().open(f);
                } catch (Exception error) {
                    ErrorDialogs.showError(exportAction.parent, SwingEvents.findWindow(event), error);
                }
            });
        }

        return null;
    }

    @Override
    protected void done() {
        progressMonitor.finish();
        try {
            get();
        } catch (ExecutionException e) {
            // get rethrows a failure from exportFile wrapped in ExecutionException, and its cause
            // is what the user sees.
            ErrorDialogs.showError(exportAction.parent, exportAction.window, e.getCause());
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Object doInBackground() {
        return exportFile();
    }
}
