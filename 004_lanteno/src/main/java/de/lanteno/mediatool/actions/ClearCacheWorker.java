/*
 * Clears the chosen metadata kinds for each item in a media selection, in the background.
 * clearItems calls clearMetadataKinds for each item and publishes it. process turns the published
 * items into a running progress count. done closes the dialog and reports errors.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.app.action.MediaSelection;
import de.lanteno.media.components.cache.MetadataKind;
import de.lanteno.mediatool.ErrorReporter;
import de.lanteno.resource.ResourceItem;
import de.lanteno.swing.ProgressDialog;

import java.awt.Window;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ClearCacheWorker extends SwingWorker {

    /**
     * Touched only in process, which SwingWorker runs on the event thread.
     */
    int processedCount = 0;

    final MediaSelection selection;
    final ProgressDialog progressDialog;
    final List items;
    final Window parentWindow;

    final ClearCacheAction owner;

    ClearCacheWorker(ClearCacheAction owner, MediaSelection s, ProgressDialog d, List i, Window p) {

        this.owner = owner;

        selection = s; progressDialog = d; items = i; parentWindow = p;
    }

    protected Void clearItems() {

        Iterator<ResourceItem> it = selection.iterator();

        while (it.hasNext()) {

            // Cancellation is checked before each item. The item being cleared when the user
            // cancels is finished first.
            if (progressDialog.isCancelled())
                break;

            ResourceItem sr = it.next();

            owner.metaDataCache.clearMetadataKinds(sr, (MetadataKind[])items.toArray(new MetadataKind[0]));

            // Published items may be merged into one process call. For example, three items
            // published close together arrive as one chunks list of size 3, which adds 3 to
            // processedCount.
            publish(sr);
        }

        return null;
    }

    @Override
    protected void process(final List chunks) {

        processedCount += chunks.size();
        progressDialog.setProgress(processedCount);
    }

    @Override
    protected void done() {

        // get() rethrows background failures. Only the cause of an ExecutionException is reported,
        // and the dialog is closed even then.
        try { get(); }

        catch (ExecutionException ee) { ErrorReporter.report(owner.context, parentWindow, ee.getCause());

        } catch (InterruptedException ei) { ei.printStackTrace(); }

        finally { progressDialog.close(); }
    }

    @Override
    protected Object doInBackground() {

        return clearItems();
    }
}
