/*
 * Runs the recursive deletion of the action's folders off the event thread and shows progress. For
 * each folder it walks the tree with a DeleteVisitor, then tells the index the folder was removed.
 * The visitor publishes every deleted folder, and process adds those to a running count on the
 * event thread. When the worker finishes it closes the progress dialog and shows any failure from
 * the background work.
 */
package de.lanteno.mediatool.chooser;

import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.content.Folder;

import java.awt.Window;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class DeleteFoldersWorker extends SwingWorker<Void, Folder> {
    
    final DeleteFoldersAction action;
    final ProgressDialog progress;
    final Window window;
    /**
     * Running count of deleted folders across all process batches, so the progress value keeps
     * growing instead of restarting each batch.
     */
    private int processed = 0;

    DeleteFoldersWorker(DeleteFoldersAction action, ProgressDialog progress, Window window) {
        this.action = action;
        this.progress = progress;
        this.window = window;
    }
    
    @Override
    protected Void doInBackground() {
        return doDelete();
    }
    
    protected Void doDelete() {
        // Each top-level folder is walked fully, then the index is told it is gone, one folder at
        // a time.
        for (Folder folder : action.folders) {
            action.log.debug("recursively deleting {}", folder);
            folder.walk(new DeleteVisitor(this));
            action.folderManager.resourcesRemoved(Collections.singleton(folder));
            action.log.debug("posting resources removed {}", folder);
        }
        return null;
    }

    // lets the visitor report a deleted folder to process()
    void publishDeleted(Folder folder) {
        publish(folder);
    }
                
    @Override
    protected void process(List<Folder> list) {
        // Publishing can batch several folders per call, so the count grows by the batch size:
        // batches of 3 and then 2 give progress values 3 and 5.
        if(action.folders.size() > 1) {
            processed += list.size();
            progress.setProgress(processed);
        }
    }
    
    @Override
    protected void done() {        
        progress.finish();
        // get rethrows any exception from doDelete wrapped in an ExecutionException, which is
        // shown in an error dialog.
        try {
            get();
        } catch (InterruptedException ex) {
            // do nothing
        } catch (ExecutionException ex) {
            ErrorDialogs.showError(action.context, window, ex);
        }
    }

}
