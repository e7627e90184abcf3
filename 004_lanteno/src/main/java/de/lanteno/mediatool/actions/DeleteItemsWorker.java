/*
 * Deletes a list of file system nodes in the background. doInBackground runs deleteAll, which
 * publishes each node it processes so that process can advance the progress bar. After the loop,
 * even if it fails, it hands the deleted nodes to the workspace service. done closes the dialog,
 * logs the nodes that still exist and reports any failure.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.logging.LogFormatter;
import de.lanteno.mediatool.ErrorReporter;
import de.lanteno.resource.DeletionStrategy;
import de.lanteno.content.FsNode;

import de.lanteno.content.Folder;
import de.lanteno.swing.ProgressDialog;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class DeleteItemsWorker extends SwingWorker {

    /**
     * Runs on the event thread. It adds the size of each batch of published nodes to the progress
     * count.
     */
    @Override
    protected void process(final List chunks) {

        progressCount += chunks.size();
        progressDialog.setProgress(progressCount);
    }

    /**
     * The dialog is closed before get(), so it also closes when the background work failed.
     */
    @Override
    protected void done() {

        progressDialog.close();

        // items with errors remain in the selection list

        items.removeAll(deletedItems);

        // After removeAll, the shared list holds only the nodes that were not deleted. It is empty
        // when all of them were deleted.
        if (!items.isEmpty())
            owner.logger.warn("Could not delete {}", items.stream().map(LogFormatter::describe).toArray());

        // ExecutionException is reported as is, without unwrapping its cause. Interruption is
        // silently ignored.
        try { get(); }

        catch(InterruptedException ex) { /* will be ignored */

        } catch(ExecutionException ex) { ErrorReporter.report(owner.context, window, ex); }
    }

    DeleteItemsWorker(DeleteItemsAction o, List<FsNode> i, ProgressDialog d, Window w) {

        owner = o; items = i; progressDialog = d; window = w;
    }

    @Override
    protected Object doInBackground() { return deleteAll(); }

    /**
     * Nodes are handled in list order. An exception from a delete call stops the loop and
     * propagates to done through get().
     */
    protected Void deleteAll() {

        try {

            for(FsNode item : (List<FsNode>)items) {

                owner.logger.debug("deleting resource {}", LogFormatter.describe(item));

                if(item.exists()) {

                    // Folders are deleted through deleteWith with a logger-based deletion
                    // strategy; other nodes are deleted through delete().
                    if(item.isLocation())
                        ((Folder)item).deleteWith(DeletionStrategy.forLogger(owner.logger));
                    else
                        item.delete();
                }

                // Success is judged by the node no longer existing afterwards, so a node that was
                // already missing also counts as deleted.
                if(item.exists() == false)
                    deletedItems.add(item);

                // Every processed node is published, whether or not it was deleted, so progress
                // always counts one step per node.
                publish(item);
            }

        } finally {

            owner.logger.debug("publishing deletions");
            // In finally, so that deletions done before a failure are still published.
            owner.workspaceService.publishDeletions(deletedItems);
        }

        return null;
    }

    private int progressCount;

    /**
     * Filled on the worker thread and read in done, after the background work has finished.
     */
    private List<FsNode> deletedItems = new ArrayList();

    final DeleteItemsAction owner;
    final List<FsNode> items;
    final ProgressDialog progressDialog;
    final Window window;
}
