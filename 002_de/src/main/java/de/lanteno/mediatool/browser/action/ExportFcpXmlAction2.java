/*
 * Exports the current selection to an XML file with the fcpxml extension. Each time the action
 * runs, it registers defaults for the stored dialog settings and shows a modal options dialog. It
 * then picks an output file, either a temporary file when useTempFile is set or one chosen in a
 * save dialog. Finally it opens a progress dialog and hands everything to ExportFcpXmlTask, which
 * writes off the event thread. The task reads the injected writer, exporter, error handler,
 * useTempFile and openAfterExport through this object's fields; ExportOptionsDialog sets
 * openAfterExport before the task reads it.
 */
package de.lanteno.mediatool.browser.action;

import de.lanteno.storage.AppStorage;
import de.lanteno.storage.DataStore;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.swing2.Selectable;
import de.lanteno.swing2.Selection;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;
import de.lanteno.media.components.index.MediaManager;
import de.lanteno.media.components.metadata.MediaCache;
import de.lanteno.media.components.metadata.MediaExporter;
import de.lanteno.media.components.metadata.fcpxml.FcpXmlOptions;
import de.lanteno.media.components.metadata.fcpxml.FcpXmlWriter;
import de.lanteno.media.components.metadata.fcpxml.MarkerHandling;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.FileDialogFactory;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing.SwingEvents;
import de.lanteno.swing.builder.DialogOption;

import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.inject.Inject;
import javax.swing.AbstractAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportFcpXmlAction2 extends AbstractAction {

    /**
     * Shared static logger; ExportFcpXmlTask writes its fallback warning through it.
     */
    static Logger log = LoggerFactory.getLogger(ExportFcpXmlAction.class);

    private static final String EXTENSION = "fcpxml";
    private static final String DIALOG_ID = "exportAsFCPXXMLDialog";
    private static final String MARKER_HANDLING_KEY = "markerHandling";
    private static final String INCLUDE_SUBCLIPS_KEY = "includeSubclips";
    private static final String COPY_ASSETS_KEY = "copyAssets";
    private static final String OPEN_AFTER_EXPORT_KEY = "openAfterExport";

    /**
     * Set by ExportOptionsDialog from the stored preference and its checkbox, then read in
     * ExportFcpXmlTask.done to decide whether to open the written file. The dialog leaves it
     * untouched when useTempFile is true.
     */
    boolean openAfterExport;
    @Inject
    private MediaCache mediaLibrary;
    @Inject
    private MediaManager mediaService;
    @Inject
    private Selectable<RegularFile> selectionSource;
    @Inject
    SwingApplication errorHandler;
    @Inject
    MediaExporter exportService;
    @Inject
    FcpXmlWriter fcpXmlWriter;

    @Inject
    private AppStorage preferences;
    /**
     * When true, output goes to a temporary file with no save dialog, the options dialog hides the
     * open-after-export checkbox, and the task opens the result whatever openAfterExport holds.
     */
    @Inject
    boolean useTempFile;

    @Inject
    public ExportFcpXmlAction2(String name) {
        super(name);
    }

    @Override
    public void actionPerformed(final ActionEvent event) {
        // Defaults are registered on this namespace before the dialog is built, because
        // ExportOptionsDialog reads these same four keys from this store while laying out its
        // controls.
        DataStore dialogSettings = preferences.getDataStore().namespace(DIALOG_ID);
        dialogSettings.putDefaultString(MARKER_HANDLING_KEY, MarkerHandling.MARKERS_AS_MARKERS.toString());
        dialogSettings.putDefaultBoolean(INCLUDE_SUBCLIPS_KEY, true);
        dialogSettings.putDefaultBoolean(COPY_ASSETS_KEY, true);
        dialogSettings.putDefaultBoolean(OPEN_AFTER_EXPORT_KEY, true);
        Window window = SwingEvents.findWindow(event);
        // The result is the dialog's live FcpXmlOptions object. A null result is treated as
        // cancellation and ends the action before any file is chosen.
        final FcpXmlOptions exportOptions = (FcpXmlOptions) new ExportOptionsDialog( //
                this, //
                window, //
                Resources.getString("ExportFcpXmlDialog.Title"), //
                Dialog.ModalityType.APPLICATION_MODAL, //
                new DialogOption[] {
                        DialogOption.OK_BUTTON,
                        DialogOption.CANCEL_BUTTON
                }, //
                dialogSettings //
        ).showDialog();
        if (exportOptions == null) {
            return;
        }

        // Read after the dialog has closed, so the export covers whatever is selected at that
        // moment.
        final Selection selection = selectionSource.selection();

        File f = null;
        try {
            if (useTempFile) {
                // A temporary file is named with the prefix mediatool and the suffix .fcpxml, and
                // no dialog is shown.
                f = File.createTempFile("mediatool", "." + EXTENSION);
            } else {
                FileDialog d = FileDialogFactory.createFileDialog( //
                        window, //
                        "Export FCPX XML", //
                        FileDialog.SAVE //
                );

                // Suggests the event name as the file name; for example, event name Day1 proposes
                // Day1.fcpxml.
                d.setFile(exportOptions.eventName + "." + EXTENSION);
                d.setFilenameFilter((dir, name) -> EXTENSION.equals(FileUtils.getExtension(name)));
                d.setMode(FileDialog.SAVE);
                d.setVisible(true);
                String filename = d.getFile();
                // A null file name means the save dialog was cancelled, which leaves f null so no
                // export starts.
                if (filename != null) {
                    // Joins the chosen directory and name, then passes the result through
                    // FileUtils.withExtension with the fcpxml extension.
                    f = FileUtils.withExtension(new File(new File(d.getDirectory()), filename), EXTENSION);
                }

            }
            if (f != null) {
                final File file = f;
                ProgressDialog progressMonitor = new ProgressDialog( //
                        SwingEvents.findWindow(event), //
                        Resources.getString("ExportFcpXmlDialog.ProgressMonitor.Title") //
                );
                // The maximum equals the number of selected items, because
                // ExportTaskProgressListener adds one for each exported item.
                progressMonitor.setMaximum(selection.size());
                progressMonitor.setMessage(Resources.getString("ExportFcpXmlDialog.ProgressMonitor.Labels.Exporting"));
                progressMonitor.show();
                // execute returns at once. The task writes in doInBackground and closes the
                // progress dialog in done.
                new ExportFcpXmlTask( //
                        this, //
                        file, //
                        exportOptions, //
                        selection, //
                        progressMonitor, //
                        window, //
                        event //
                ).execute();
            }
        } catch (final Exception e) {
            // Shows failures from creating the temporary file or setting up the export. Failures
            // during the export itself surface later in ExportFcpXmlTask.done.
            ErrorDialogs.showError(errorHandler, window, e);
        }
    }
}
