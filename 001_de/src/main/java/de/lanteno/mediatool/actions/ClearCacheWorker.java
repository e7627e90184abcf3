/*
 * Clears the chosen cache kinds for each selected file on a background thread and drives the
 * progress dialog of ClearCacheAction. clearEntries publishes every processed file, and process,
 * run on the event thread, adds each chunk's size to a running count. done() shows any error and
 * always finishes the dialog.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.content.RegularFile;
import de.lanteno.swing2.Sequence;
import de.lanteno.media.components.metadata.ExtractionKind;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.swing.ProgressDialog;

import java.awt.Window;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ClearCacheWorker extends SwingWorker {

    /**
     * Updated only in process, which runs on the event thread.
     */
    int processedCount = 0;

    final Sequence selection;
    final ProgressDialog progressDialog;
    final List items;
    final Window owner;

    final ClearCacheAction action;

    ClearCacheWorker(
            ClearCacheAction action,
            Sequence selection,
            ProgressDialog progressDialog,
            List items,
            Window owner) {
        super();
        this.action = action;
        this.selection = selection;
        this.progressDialog = progressDialog;
        this.items = items;
        this.owner = owner;
    }

    protected Void clearEntries() {
        for (RegularFile target : (Sequence<RegularFile>) this.selection) {
            // Cancellation is checked before each file, so a file already being cleared is always
            // completed.
            if (this.progressDialog.isCancelled()) {
                break;
            }
            this.action.cacheManager.clearCache(
                    target,
                    (ExtractionKind[]) this.items.toArray(new ExtractionKind[0]));
            this.publish(target);
        }
        return null;
    }

    @Override
    protected void process(List list) {
        // Published files may arrive in batches. Three files might come as [a, b] and then [c],
        // setting the progress to 2 and then 3.
        this.processedCount += list.size();
        this.progressDialog.setProgress(processedCount);
    }

    @Override
    protected void done() {
        try {
            this.get();
        } catch (ExecutionException ex) {
            ErrorDialogs.showError(this.action.selectionProvider, this.owner, ex.getCause());
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        } finally {
            this.progressDialog.finish();
        }
    }

    @Override
    protected Object doInBackground() {
        return this.clearEntries();
    }
}
