/*
 * A SwingWorker that runs one ALE export off the event thread. doInBackground configures the
 * action's shared exporter with the settings and the target file, collects the details of every
 * selected item, and runs an extraction task that reports each processed file to an
 * AleExportListener. done() then runs on the event thread, turns the result into a log entry or an
 * error box, and always closes the progress dialog.
 */
package de.lanteno.mediatool.ale;

import de.lanteno.swing2.Sequence;
import de.lanteno.media.components.ale.ExportSettings;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.filter.ViewItem;
import de.lanteno.content.RegularFile;
import de.lanteno.swing.ProgressDialog;
import javax.swing.JOptionPane;

import java.awt.Window;
import java.io.File;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.swing.SwingWorker;

@SuppressWarnings("Convert2MethodRef")
class AleExportWorker extends SwingWorker {

    final ExportSettings settings;
    final File file;
    final Sequence selection;
    /**
     * Read by AleExportListener to advance the dialog or detect that the user cancelled it.
     */
    final ProgressDialog progress;
    final Window owner;
    final AleExportAction action;

    AleExportWorker(AleExportAction action,
                    ExportSettings settings,
                    File file,
                    Sequence selection,
                    ProgressDialog progress,
                    Window owner) {
        super();
        this.action = action;
        this.settings = settings;
        this.file = file;
        this.selection = selection;
        this.progress = progress;
        this.owner = owner;
    }

    protected Void runExport() {
        // The exporter is shared with the action, so its item and file are set for this export
        // before the task is built.
        action.exporter.setItem(settings);
        action.exporter.setFile(file);

        // Unlike the analysis, every selected item is included, not only video items.
        List<RegularFile> itemsToExport =
                (List<RegularFile>) StreamSupport.stream(selection.spliterator(), false)
                        .map(mi -> ((ViewItem) mi).getDetails())
                        .collect(Collectors.toList());

        action.exportJobFactory.createTask(action.exporter)
                .withItems(itemsToExport)
                .withObserver(new AleExportListener(this))
                .build().execute();

        return null;
    }

    @Override
    protected void done() {
        try {
            get();
        } catch (ExecutionException e) {
            action.log.error("Exception exporting ALE.", e);

            progress.finish();

            JOptionPane.showMessageDialog(
                    owner,
                    Resources.getText("ExportALEDialog.Error.Export"),
                    Resources.getText("ExportALEDialog.Error.Title"),
                    0
            );

            return;
        } catch (InterruptedException | CancellationException e) {
            action.log.debug("Export canceled or interrupted", e);

            return;
        } finally {
            progress.finish();
        }
    }

    @Override
    protected Object doInBackground() {
        // The worker is a raw SwingWorker, so the result type is Object. runExport always returns
        // null.
        return runExport();
    }
}
