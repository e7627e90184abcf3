/*
 * Erases stored descriptive metadata for a list of view items in the background, then reindexes
 * their files. doInBackground runs off the event thread and publishes each finished item. process
 * receives those items in batches on the event thread and advances the progress dialog. done
 * reports any failure and closes that dialog.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.content.RegularFile;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.swing.ProgressDialog;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ClearDescriptiveMetaDataWorker extends SwingWorker<Void, ViewItem> {
    private final List<ViewItem> items;
    private final Window owner;
    private final ProgressDialog progressMonitor;
    private final ClearDescriptiveMetaDataAction action;

    ClearDescriptiveMetaDataWorker(ClearDescriptiveMetaDataAction action, List<ViewItem> selection, Window owner, ProgressDialog progressMonitor) {
        this.action = action;
        items = selection;
        this.owner = owner;
        this.progressMonitor = progressMonitor;
    }

    @Override
    protected Void doInBackground() {
        return clearMetadata();
    }

    /**
     * Reindexing happens once, after the whole list is cleared, with all files passed in one call.
     */
    protected Void clearMetadata() {
        List<RegularFile> paths = new ArrayList<>();
        for (ViewItem item : items) {
            RegularFile file = item.getDetails();
            // Saving null deletes the stored metadata; a failure ends the run and done() shows
            // the error.
            action.controller.lutCache.saveMetadataForContext(file, null);
            paths.add(file);
            publish(item);
            action.controller.logger.debug("cleared descriptive metadata for {}", file);
        }
        action.controller.providers.reindexItems(paths);

        return null;
    }

    @Override
    protected void done() {
        // get() rethrows a failure from the background run as an ExecutionException.
        try {
            get();
        }
        catch (InterruptedException e) {
            // ignore
        }
        catch (ExecutionException e) {
            ErrorDialogs.showError(action.controller.application, owner, e);
        }
        finally {
            // Runs on success, failure or interruption, so the dialog always closes.
            progressMonitor.finish();
        }
    }


    @Override
    protected void process(List<ViewItem> chunks) {
        // Several publish calls may arrive as one chunk, so progress advances by the chunk size,
        // not by one.
        progressMonitor.increment(chunks.size());
    }
}
