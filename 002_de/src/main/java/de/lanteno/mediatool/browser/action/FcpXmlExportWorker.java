/*
 * Runs an export on a SwingWorker background thread, driven by an ExportFcpXmlAction and an
 * ExportSettings. doInBackground points the action's format writer at the file and XML settings,
 * gives the exporter the selection and a progress listener, and runs it. done closes the progress
 * dialog, shows any failure, and may open the file with the settings' target application.
 */
package de.lanteno.mediatool.browser.action;

import com.google.common.collect.Lists;

import de.lanteno.apple.frameworks.appkit.NSWorkSpace;
import de.lanteno.swing2.Selection;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing.SwingEvents;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class FcpXmlExportWorker extends SwingWorker<Void, Void> {

    final File file;
    final ExportSettings settings;
    final Selection selection;
    final ProgressDialog progressMonitor;
    final ActionEvent event;
    final ExportFcpXmlAction action;

    FcpXmlExportWorker(final ExportFcpXmlAction actionImpl, final File f, final ExportSettings settings, final Selection selection,
            final ProgressDialog progressMonitor, final ActionEvent event) {
        action = actionImpl;
        file = f;
        this.settings = settings;
        this.selection = selection;
        this.progressMonitor = progressMonitor;
        this.event = event;
    }


    protected Void exportFile() {
        action.formatSource.setOutputFile(file);
        action.formatSource.setSettings(settings.mediaSettings);
        // Guava copies the selection into a new list, which is handed to the exporter.
        action.exportService.setItems(Lists.newArrayList(selection));
        action.exportService.setWriter(action.formatSource);
        ExportWorkerProgressListener listener = new ExportWorkerProgressListener(this);
        action.exportService.setProgressListener(listener);
        action.exportService.export();
        return null;
    }


    @Override
    protected void done() {
        // Runs before get() so the progress dialog closes on success and on failure alike.
        progressMonitor.finish();
        try {
            get();
            // Opens the file when the action exports to a temporary file or the settings ask for
            // it.
            if (action.useTempFile || settings.openAfterExport) {
                if (settings.target.getApplication()!=null) {
                    // The application is passed as the target's toString, which is its display
                    // name for a non-DEFAULT target whose application was found.
                    NSWorkSpace.sharedWorkspace().openFile_withApplication(file.getAbsolutePath(), settings.target.toString());
                } else {
                    ExportFcpXmlAction.log.warn("could not find FCPXML services, using desktop default");
                    // With no application found for the target, the desktop's default handler
                    // opens the file.
                    Desktop.getDesktop().open(file);
                }
            }
        } catch (final ExecutionException e) {
            // Shows the cause of the ExecutionException, which is the exception raised in
            // exportFile.
            ErrorDialogs.showError(action.errorContext, action.owner, e.getCause());
        } catch (final InterruptedException e) {
            e.printStackTrace();
        } catch (final IOException e) {
            ErrorDialogs.showError(action.errorContext, SwingEvents.findWindow(event), e);
        }
    }


    @Override
    protected Void doInBackground() {
        return exportFile();
    }

}
