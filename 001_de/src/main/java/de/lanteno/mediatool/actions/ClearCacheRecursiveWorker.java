/*
 * Runs the recursive cache clearing off the event thread for ClearCacheRecursiveAction and closes
 * its progress dialog when done. Each item is handed in turn to MediaMetadataCache.clearItemCaches
 * together with the chosen extraction kinds, and done() reports any failure through ErrorDialogs.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.content.Folder;
import de.lanteno.content.VisitResult;
import de.lanteno.media.components.metadata.ExtractionKind;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.swing.ProgressDialog;

import java.awt.Window;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ClearCacheRecursiveWorker extends SwingWorker {

    final List items;
    final ProgressDialog progressDialog;
    final List targets;
    final Window owner;

    final ClearCacheRecursiveAction action;

    ClearCacheRecursiveWorker(
            ClearCacheRecursiveAction action,
            List items,
            ProgressDialog progressDialog,
            List targets,
            Window owner) {
        super();
        this.action = action;
        this.items = items;
        this.progressDialog = progressDialog;
        this.targets = targets;
        this.owner = owner;
    }

    protected Void clearRecursively() {
        // Every element must be a Folder. Any other element makes the cast fail, and that
        // exception reaches done() as an ExecutionException.
        for (Folder folder : (List<Folder>) this.items) {
            this.action.cacheManager.clearItemCaches(
                    folder,
                    true,
                    () -> progressDialog.isCancelled() ? VisitResult.TERMINATE : VisitResult.CONTINUE,
                    (ExtractionKind[]) this.targets.toArray(new ExtractionKind[0]));
        }
        return null;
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
            // finish runs on every outcome, so the dialog closes even after an error.
            this.progressDialog.finish();
        }
    }

    @Override
    protected Object doInBackground() {
        return this.clearRecursively();
    }
}
