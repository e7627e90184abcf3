/*
 * Runs the timestamp change off the event thread. It gives the owning action's ExtractionTask a
 * copy of the items, the FileTimeAdjuster as sink and a progress listener, then executes the task.
 * done closes the progress dialog and removes the current selection from the index. It then
 * reports a failure in an error dialog or logs a cancellation.
 */
package de.lanteno.mediatool.browser.actions;

import de.lanteno.content.ResourceException;
import com.google.common.collect.Lists;

import de.lanteno.swing2.Sequence;
import de.lanteno.content.RegularFile;
import de.lanteno.media.components.cache.TimeShift;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.swing.ProgressDialog;

import java.awt.Window;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class TimestampWorker extends SwingWorker<Void, Void> {

    final TimeShift timestamps;
    final Sequence<RegularFile> items;
    final ProgressDialog progressDialog;
    final Window window;

    final CorrectTimestampAction owner;

    TimestampWorker(CorrectTimestampAction owner,
                    TimeShift timestamps,
                    Sequence<RegularFile> items,
                    ProgressDialog progressDialog,
                    Window window) {
        this.owner = owner;
        this.timestamps = timestamps;
        this.items = items;
        this.progressDialog = progressDialog;
        this.window = window;
    }

    protected Void correctTimestamps() {
        // The mapping, items, sink and listener are all set before execute starts the task.
        owner.timestampUpdater.setDateMapping(timestamps);
        owner.fileUpdater.setItems(Lists.newArrayList(items));
        owner.fileUpdater.setSink(owner.timestampUpdater);
        TimestampProgressListener progressListener = new TimestampProgressListener(this);
        owner.fileUpdater.setListener(progressListener);
        owner.fileUpdater.execute();
        return null;
    }

    @Override
    protected void done() {
        progressDialog.finish();
        try {
            // removeItems runs before get(), so the index update happens even if the background
            // work failed. If removeItems throws, get() is skipped.
            owner.metadataCatalog.removeItems(owner.selectionProvider2.selection());
            get();
        } catch (ResourceException | ExecutionException e1) {
            // For an ExecutionException, the cause is the exception thrown during the background
            // work.
            ErrorDialogs.showError(owner.errorReporter, window, e1.getCause());
        } catch (InterruptedException | CancellationException e1) {
            owner.logger.debug("Timestamp correction canceled or interrupted: {}", e1);
        }
    }

    @Override
    protected Void doInBackground() {
        return correctTimestamps();
    }
}
