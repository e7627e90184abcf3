/*
 * Runs the recursive cache invalidation off the event thread. For each selected folder it calls
 * invalidateItem with a walk callback that checks the progress dialog. When the work ends, it
 * closes the dialog on the event thread and reports any failure.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.media.components.cache.MetadataKind;
import de.lanteno.mediatool.ErrorReporter;
import de.lanteno.content.Folder;
import de.lanteno.resource.WalkControl;
import de.lanteno.swing.ProgressDialog;

import java.awt.Window;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ClearCacheRecursiveWorker extends SwingWorker {

    /**
     * Raw lists: items holds Folder entries and targets holds MetadataKind entries, as the casts
     * in clearRecursively show.
     */
    final List items, targets;
    final ProgressDialog progressDialog;
    final Window parentWindow;

    final ClearCacheRecursiveAction owner;

    ClearCacheRecursiveWorker(ClearCacheRecursiveAction owner, List i, ProgressDialog gd, List tt, Window p) {

        this.owner = owner;

        items = i; progressDialog = gd; targets = tt; parentWindow = p;
    }

    /**
     * Folders are processed one after another in selection order. The targets list is copied to an
     * array again for each folder.
     */
    protected Void clearRecursively() {

        for (Folder i : (List<Folder>)items) {

            ProgressDialog dlg = progressDialog;

            // The callback returns CONTINUE while the dialog is not cancelled and TERMINATE once
            // it is, which lets the walk inside the cache stop early. Later folders in the loop
            // are still passed to invalidateItem, and each of them gets the same cancelled answer.
            owner.metaDataCache.invalidateItem(
                i, true,
                () -> {

                    if (!dlg.isCancelled())
                        return WalkControl.CONTINUE;

                    return WalkControl.TERMINATE;

                }, (MetadataKind[])targets.toArray(new MetadataKind[0])
           );
        }

        return null;
    }

    /**
     * Called on the event thread. get() rethrows any failure from the background work, and
     * ExecutionException is reported with its cause. The finally block closes the progress dialog
     * in every case.
     */
    @Override
    protected void done() {

        try { get(); }

        catch (ExecutionException ee) { ErrorReporter.report(owner.context, parentWindow, ee.getCause());

        } catch (InterruptedException ei) { ei.printStackTrace(); }

        finally { progressDialog.close(); }
    }

    @Override
    protected Object doInBackground() {

        return clearRecursively();
    }
}
