/*
 * Clears the descriptive metadata of a list of view items on a background thread and reports
 * progress to a dialog. Each cleared item is published so process can advance the progress count
 * on the Swing thread. After the loop, a single modification event covers every file. done always
 * finishes the progress dialog, and a failure from the background work is shown as an error
 * dialog.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.content.RegularFile;
import de.lanteno.media.components.metadata.MediaItem;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.swing.ProgressDialog;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ClearMetadataWorker extends SwingWorker<Void, ViewItem> {

    final List<ViewItem> items;
    final Window parentWindow;
    final ProgressDialog progress;
    final ClearMetadataAction owner;

    ClearMetadataWorker(ClearMetadataAction owner, List<ViewItem> items, Window parentWindow, ProgressDialog progressDialog) {
        this.owner = owner;
        this.items = items;
        this.parentWindow = parentWindow;
        this.progress = progressDialog;
    }

    /**
     * If clearItems throws for some item, the loop stops, no modification event is sent for the
     * items already cleared, and the exception reaches done through get.
     */
    protected Void clearMetadata() {
        List<RegularFile> resultList = new ArrayList<>();
        for (ViewItem viewItem : items) {
            RegularFile item = viewItem.getMediaSource();
            item.adaptTo(MediaItem.class).clearItems();
            resultList.add(item);
            // Publishing triggers process, which counts the chunk sizes, so one step per item.
            publish(viewItem);
            owner.manager.CONTROL_FLOW_MARKER.debug("cleared descriptive metadata for {}", item);
        }
        // One event for the whole list after the loop, not one per file.
        owner.manager.publisher.publishItemModified(resultList);
        return null;
    }

    @Override
    protected void done() {
        try {
            get();
        } catch (InterruptedException e) {
            // interruption is not reported
        } catch (ExecutionException e) {
            // The cause of the background failure is shown over the parent window.
            ErrorDialogs.showError(owner.manager.application, parentWindow, e);
        } finally {
            // Runs in every outcome, including interruption and failure, so the progress dialog
            // never stays open.
            progress.finish();
        }
    }

    @Override
    protected void process(List<ViewItem> chunks) {
        progress.increment(chunks.size());
    }

    @Override
    protected Void doInBackground() throws Exception {
        return clearMetadata();
    }
}
