/*
 * Runs one export on a SwingWorker background thread and reacts on the event thread when it ends.
 * doInBackground sets up the action's writer and exporter with the file, options, selection and a
 * progress listener, then calls export. done closes the progress dialog and calls get() so any
 * background failure is raised there. If the export succeeded and opening is wanted, it opens the
 * written file in an application found by bundle identifier, or with the desktop default
 * otherwise.
 */
package de.lanteno.mediatool.browser.action;

import com.google.common.collect.Lists;

import de.lanteno.apple.frameworks.appkit.NSWorkSpace;
import de.lanteno.apple.frameworks.applicationservices.ApplicationDesc;
import de.lanteno.apple.frameworks.applicationservices.ApplicationLookup;
import de.lanteno.swing2.Selection;
import de.lanteno.media.components.metadata.fcpxml.FcpXmlOptions;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing.SwingEvents;

import java.awt.Desktop;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ExportFcpXmlTask extends SwingWorker<Void, Void> {

    final File file;
    final FcpXmlOptions options;
    final Selection selection;
    final ProgressDialog progressMonitor;

    final Window window;
    final ActionEvent event;

    final ExportFcpXmlAction2 action;

    ExportFcpXmlTask(final ExportFcpXmlAction2 exportFcpXmlAction, final File f, final FcpXmlOptions options, final Selection selection,
            final ProgressDialog progressMonitor, final Window window, final ActionEvent event) {
        action = exportFcpXmlAction;
        file = f;
        this.options = options;
        this.selection = selection;
        this.progressMonitor = progressMonitor;
        this.window = window;
        this.event = event;
    }


    /**
     * The writer gets its file and options first, then the exporter gets a Guava copy of the
     * selection, the writer and the listener; export() runs only after all of these are in place.
     */
    protected Void exportFile() {
        action.fcpXmlWriter.setOutputFile(file);
        action.fcpXmlWriter.setOptions(options);
        action.exportService.setItems(Lists.newArrayList(selection));
        action.exportService.setWriter(action.fcpXmlWriter);
        ExportTaskProgressListener listener = new ExportTaskProgressListener(this);
        action.exportService.setProgressListener(listener);
        action.exportService.export();
        return null;
    }


    @Override
    protected void done() {
        // Runs before get() so the progress dialog closes whether the export succeeded or failed.
        progressMonitor.finish();
        try {
            get();
            // Reached only when get() did not throw, meaning the background export finished
            // without an exception. A temporary-file export is always opened.
            if (action.useTempFile || action.openAfterExport) {
                // The application is looked up under a fixed bundle identifier. When it is found,
                // the file is opened in it by its display name; when it is not, a warning is
                // logged and the desktop's default handler is used.
                ApplicationDesc application = ApplicationLookup.findApplicationByName("com.apple.FinalCut");
                if (application!=null) {
                    NSWorkSpace.sharedWorkspace().openFile_withApplication(file.getAbsolutePath(), application.getDisplayName());
                } else {
                    ExportFcpXmlAction2.log.warn("could not find FCPX services, using desktop default");
                    Desktop.getDesktop().open(file);
                }
            }
        } catch (final ExecutionException e) {
            // ExecutionException wraps whatever exportFile threw, so its cause is shown to give
            // the real failure.
            ErrorDialogs.showError(action.errorHandler, window, e.getCause());
        } catch (final InterruptedException e) {
            e.printStackTrace();
        } catch (final IOException e) {
            // This IOException comes from opening the file with the desktop default handler.
            ErrorDialogs.showError(action.errorHandler, SwingEvents.findWindow(event), e);
        }
    }


    @Override
    protected Void doInBackground() {
        return exportFile();
    }

}
