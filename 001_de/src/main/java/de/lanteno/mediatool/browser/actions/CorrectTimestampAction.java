/*
 * Lets the user shift the recording times of the selected files. actionPerformed first scans the
 * selection for the earliest last-modified time and for the latest of each file's creation and
 * modification times. It keeps both in package-visible fields, which the TimestampDialog
 * constructor reads to seed its TimeShift. When the dialog returns a TimeShift, a progress dialog
 * sized to the selection is shown and a TimestampWorker runs the update in the background. The
 * worker uses this action's adjuster, extraction task, index, selection model and error reporter.
 */
package de.lanteno.mediatool.browser.actions;

import de.lanteno.content.ResourceException;
import de.lanteno.swing2.SelectionModel;
import de.lanteno.swing2.Sequence;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.content.RegularFile;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.cache.TimeShift;
import de.lanteno.media.components.metadata.ExtractionTask;
import de.lanteno.media.components.metadata.FileTimeAdjuster;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.actions.SelectionBoundAction;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing.dialog.ButtonType;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Date;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CorrectTimestampAction extends SelectionBoundAction<RegularFile> {

    private static final String TIME_PATTERN = "HH:mm:ss";
    Logger logger = LoggerFactory.getLogger(CorrectTimestampAction.class);

    /**
     * Package-visible so TimestampWorker can configure them. The adjuster receives the chosen
     * TimeShift and is set as the extraction task's sink.
     */
    final FileTimeAdjuster timestampUpdater;
    final ExtractionTask fileUpdater;
    final IndexControl metadataCatalog;
    /**
     * Kept here so the worker can read the selection again when it finishes.
     */
    final SelectionModel<RegularFile> selectionProvider2;

    final SwingApplication errorReporter;

    /**
     * Smallest last-modified time of the last scanned selection. It is null until a file has been
     * scanned.
     */
    Date earliestTime;
    /**
     * Largest value, over the scanned files, of the later of each file's creation and modification
     * time.
     */
    Date latestTime;

    @Inject
    public CorrectTimestampAction(FileTimeAdjuster timestampUpdater,
                                  ExtractionTask fileUpdater,
                                  IndexControl metadataCatalog,
                                  SelectionModel<RegularFile> selectionProvider,
                                  SwingApplication errorReporter) {
        super(Resources.formatText("Actions.Ellipsify",Resources.getText("Browser.Actions.Repair.CorrectRecordingTime")), selectionProvider, errorReporter);
        this.timestampUpdater = timestampUpdater;
        this.fileUpdater = fileUpdater;
        this.metadataCatalog = metadataCatalog;
        this.selectionProvider2 = selectionProvider;
        this.errorReporter = errorReporter;
    }


    @Override
    public void actionPerformed(ActionEvent event) {

        Sequence<RegularFile> selection = selectionProvider2.selection();

        final Window window = EventWindows.windowOf(event);

        // Reset so values from an earlier run are not reused. With an empty selection both stay
        // null and are passed as they are to the dialog.
        this.earliestTime = null;
        this.latestTime = null;

        for (final RegularFile regularFile : selection) {
            try {
                final java.util.Date lastModified = regularFile.getLastModifiedTime();
                final java.util.Date createdTime = regularFile.getCreationTime();
                // Picks the later of the two times. Created 10:00 and modified 12:00 gives 12:00.
                // Equal times give the creation time, since before() is false.
                java.util.Date usedCreationTime = ((createdTime).before(lastModified)) ? lastModified : createdTime;
                // Example: for files modified at 09:00 and 11:00, earliestTime ends at 09:00.
                // latestTime instead tracks the largest usedCreationTime.
                if ((this.earliestTime == null) || (this.earliestTime.after(lastModified))) {
                    this.earliestTime = lastModified;
                }
                if ((this.latestTime == null) || (this.latestTime.before(usedCreationTime))) {
                    this.latestTime = usedCreationTime;
                }
            }
            catch (final ResourceException e) {
                this.logger.warn(
                                 "Error obtaining file time stamps for {}. {}",
                                 new Object[]
                                         {
                                                 regularFile,
                                                 e
                                         });
                // One unreadable file stops the whole action before the dialog is shown. The error
                // is only logged.
                return;
            }
        }

        // The dialog reads earliestTime and latestTime in its constructor, so the scan above must
        // finish first. Its result is the TimeShift it edited, or null when it gives no result.
        final TimeShift dateMapping = (TimeShift) new TimestampDialog(this,
                                                            window,
                                                            Resources.getText("Browser.Actions.Repair.CorrectRecordingTime"),
                                                            new ButtonType[]
                                                                    {
                                                                            ButtonType.SHORT_MESSAGE,
                                                                            ButtonType.OK_BUTTON,
                                                                            ButtonType.CANCEL_BUTTON
                                                                    },
                                                            selection).showForResult();

        if (dateMapping != null) {
            final ProgressDialog progressDialog = new ProgressDialog(window, Resources.getText("ExportFcpXXmlDialog.ProgressMonitor.Title"));
            // The maximum equals the file count because the progress listener adds one per
            // processed item.
            progressDialog.setMaximum(selection.size());
            progressDialog.setText(Resources.getText("ExportFcpXmlDialog.ProgressMonitor.Labels.Exporting"));
            progressDialog.show();

            // The worker runs the update off the event thread and this method returns at once. The
            // worker's done step closes the progress dialog.
            new TimestampWorker(this,
                                dateMapping,
                                selection,
                                progressDialog,
                                window).execute();
        }
    }


}
