/*
 * Deletes the confirmed nodes on a background thread and tracks which ones are really gone.
 * Folders are removed through a lenient deleting visitor and other nodes with delete(). Every node
 * that no longer exists afterwards is recorded and its metadata removed from the workspace index,
 * and done() logs whatever remains.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.content.Folder;
import de.lanteno.content.FsNode;
import de.lanteno.content.VisitorFactory;
import de.lanteno.logging.LogFormatter;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.swing.ProgressDialog;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class DeleteWorker extends SwingWorker {

    private int processedCount;
    /**
     * Holds the nodes confirmed missing after their deletion attempt, which are the only ones
     * whose metadata is removed.
     */
    private List<FsNode> deleted = new ArrayList<>();

    final List items;
    final ProgressDialog progressDialog;
    final Window owner;

    final DeleteAction action;

    DeleteWorker(
            DeleteAction action,
            List items,
            ProgressDialog progressDialog,
            Window owner) {
        super();
        this.action = action;
        this.items = items;
        this.progressDialog = progressDialog;
        this.owner = owner;
    }

    protected Void deleteInBackground() {
        try {
            // A node that already did not exist still counts as deleted, since only exists() is
            // checked afterwards.
            for (FsNode doomed : (List<FsNode>) this.items) {
                action.logger.debug("deleting resource {}", LogFormatter.describe(doomed));
                if (doomed.exists()) {
                    if (doomed.isDirectory()) {
                        ((Folder) doomed).accept(VisitorFactory.createLenientDeleter(action.logger));
                    } else {
                        doomed.delete();
                    }
                }
                if (!doomed.exists()) {
                    this.deleted.add(doomed);
                }
                // process is invoked directly rather than through publish, so each node advances
                // the count by one whether or not it was deleted.
                this.process(Collections.singletonList(doomed));
            }
        } finally {
            // Because this runs in a finally block, metadata of nodes already deleted is removed
            // even when a later deletion throws.
            action.logger.debug("publishing deletions");
            this.action.workspace.removeMetadata(deleted);
        }
        return null;
    }

    @Override
    protected void process(List list) {
        this.processedCount += list.size();
        this.progressDialog.setProgress(processedCount);
    }

    @Override
    protected void done() {
        this.progressDialog.finish();
        // whatever is left over could not be deleted
        this.items.removeAll(this.deleted);
        if (!this.items.isEmpty()) {
            action.logger.warn("Could not delete {}", this.items.stream()
                    .map(LogFormatter::describe)
                    .toArray());
        }
        try {
            // get() rethrows a background failure. An interruption is ignored, and a failure is
            // shown with the whole ExecutionException.
            this.get();
        } catch (InterruptedException ex) {
        } catch (ExecutionException ex) {
            ErrorDialogs.showError(this.action.selectionProvider, this.owner, ex);
        }
    }

    @Override
    protected Object doInBackground() {
        return this.deleteInBackground();
    }
}
