/*
 * Deletes each selected folder tree off the event thread. doInBackground walks every folder with a
 * DeleteVisitor, which deletes the contents and publishes each removed directory. process turns
 * the published folders into progress counts on the event thread. done closes the progress dialog
 * and reports any failure. After each top-level folder's walk, the resource registry is told that
 * the folder was removed.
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

class DeleteFoldersWorker extends SwingWorker<Void, Folder> {

    final ProgressDialog progressMonitor;
    final Window parentWindow;
    final DeleteFoldersAction owner;

    /**
     * Running total of published directories; it is changed only in process, which runs on the
     * event thread.
     */
    private int processedCount = 0;

    DeleteFoldersWorker(DeleteFoldersAction owner, ProgressDialog progressMonitor, Window parentWindow) {
        this.progressMonitor = progressMonitor;
        this.parentWindow = parentWindow;
        this.owner = owner;
    }

    protected Void deleteFolders() {
        for (Folder folder : owner.selection) {
            owner.logger.debug("recursively deleting {}", folder);
            folder.walk(new DeleteVisitor(this));

            // Registry notification comes only after the whole tree under this folder has been
            // walked.
            owner.resourceManager.resourcesRemoved(Collections.singleton(folder));
            owner.logger.debug("posting resources removed {}", folder);
        }

        return null;
    }

    // lets the directory visitor report deleted folders
    void publishFolder(Folder folder) {
        // publish is protected in SwingWorker; this package-level wrapper lets DeleteVisitor
        // report directories.
        publish(folder);
    }

    @Override
    protected void process(List<Folder> chunks) {

        // Every published directory counts, subdirectories included: two selected folders with one
        // subfolder each publish four directories, so progress reaches 4.
        if (owner.selection.size() > 1) {
            processedCount += chunks.size();

            progressMonitor.setProgress(processedCount);
        }
    }

    @Override
    protected void done() {
        // Closed before get, so the monitor goes away whether the work succeeded or failed.
        progressMonitor.close();

        // throws any exception thrown in doInBackground
        try {
            get();
        }
        catch (InterruptedException e) {
            // ignore
        }
        catch (ExecutionException ex) {
            // The ExecutionException wraps whatever doInBackground threw, for example the
            // IOException rethrown by DeleteVisitor.visitFileFailed.
            ErrorDialogs.showError(owner.context, parentWindow, ex);
        }
    }

    @Override
    protected Void doInBackground() {
        return deleteFolders();
    }
}
