/*
 * Runs the deletion on a SwingWorker background thread. Each folder in the action's sequence is
 * walked by a DeleteFoldersVisitor, and then its metadata is removed through eventBus. Folders
 * published by the visitor arrive in process on the event thread and advance the progress dialog.
 * done closes that dialog and shows any failure.
 */
package de.lanteno.mediatool.folders;

import de.lanteno.content.Folder;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.swing.ProgressDialog;

import java.awt.Window;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class DeleteFoldersWorker extends SwingWorker
{
    final DeleteFoldersAction action;
    final ProgressDialog progressMonitor;
    final Window window;

    DeleteFoldersWorker(DeleteFoldersAction action, ProgressDialog progressMonitor, Window window)
    {
        this.action = action;
        this.progressMonitor = progressMonitor;
        this.window = window;
    }

    protected Void deleteAll()
    {
        for (Folder folder : this.action.folders)
        {
            this.action.logger.debug("recursively deleting {}", folder);
            folder.accept(new DeleteFoldersVisitor(this));
            // Metadata is removed only after the walk returns. An IOException from the walk skips
            // this step and every later folder.
            this.action.eventBus.removeMetadata(Collections.singleton(folder));
            this.action.logger.debug("posting resources removed {}", folder);
        }

        return null;
    }

    // lets the visitor report a deleted folder to the progress display
    void publishFolder(Folder folder)
    {
        publish(folder);
    }

    /**
     * Touched only in process, which Swing runs on the event thread.
     */
    private int processedCount = 0;

    @Override
    protected void process(List chunks)
    {
        if (this.action.folders.size() > 1)
        {
            // A chunk may hold several folders coalesced from separate publish calls, so the count
            // grows by the chunk size; chunks of 2 and then 1 give progress 3.
            this.processedCount += chunks.size();

            this.progressMonitor.setProgress(this.processedCount);
        }
    }

    @Override
    protected void done()
    {
        this.progressMonitor.finish();

        // finish runs first, so the progress dialog closes whether or not the work failed. get
        // then rethrows a failure from doInBackground as an ExecutionException, which is shown in
        // an error dialog.
        try
        {
            get();
        } catch (InterruptedException ignored) {
        } catch (ExecutionException e) {
            ErrorDialogs.showError(this.action.session, this.window, e);
        }
    }

    @Override
    protected Object doInBackground()
    {
        return deleteAll();
    }
}
