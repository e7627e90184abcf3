/*
 * Walks the selected files on a background thread. While the dialog's checkbox is ticked, it asks
 * the metadata store to rewrite descriptive metadata for each file. Every file that is not skipped
 * is published, so process can advance the progress bar on the event thread. done reports a
 * failure of the background run and always closes the progress dialog.
 */
package de.lanteno.mediatool.export2;

import de.lanteno.swing2.Sequence;
import de.lanteno.content.RegularFile;
import de.lanteno.media.components.index.MountPath;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.swing.ProgressDialog;

import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Rewrite metadata of all items.
 * <p/>
 * Currently this refreshes descriptive metadata only.
 */
@SuppressWarnings("WeakerAccess")
class MetaDataRewriteWorker extends SwingWorker<Void, RegularFile> {

    /**
     * Running count of published files. It is changed only in process, which SwingWorker calls on
     * the event thread.
     */
    int processed = 0;

    final Sequence<RegularFile> files;

    final ProgressDialog progressDialog;

    final MetaDataMaintenanceDialog dialog;

    MetaDataRewriteWorker(MetaDataMaintenanceDialog dialog, Sequence<RegularFile> files, ProgressDialog progressDialog) {
        this.dialog = dialog;
        this.files = files;
        this.progressDialog = progressDialog;
    }

    @Override
    protected Void doInBackground() {
        return rewriteFiles();
    }

    protected Void rewriteFiles() {
        for (RegularFile file : files) {
            // Cancelling in the progress dialog stops the loop before the next file; a rewrite
            // already under way finishes first.
            if (progressDialog.isCancelled()) {
                break;
            }
            // Zero-byte files are skipped without publish, so they do not advance the bar. With 10
            // files, 2 of them empty, the bar ends at 8 of 10.
            if (file.getSize() == 0) {
                MetaDataMaintenanceAction.LOG.warn("ignoring zero byte file " + file);
                continue;
            }
            if (dialog.descriptiveCheckBox.isSelected()) {
                try {
                    MetaDataMaintenanceAction.LOG.debug("Rewriting metadata for {}", file);
                    dialog.action.metaDataStore.rewriteMetadata(file.adaptTo(MountPath.class), false);
                } catch (Exception ex) {
                    MetaDataMaintenanceAction.LOG.error("Failed rewriting metadata for " + file, ex);
                }
            }
            publish(file);
        }
        return null;
    }

    @Override
    protected void process(List<RegularFile> list) {
        processed += list.size();
        progressDialog.setProgress(processed);
    }

    @Override
    protected void done() {
        try {
            get();
        } catch (ExecutionException ex) {
            ErrorDialogs.showError(dialog.action.selectionProvider, dialog.owner, ex.getCause());
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        } finally {
            progressDialog.finish();
        }
    }
}
