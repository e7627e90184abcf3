/*
 * Runs the deletion off the event thread. Each selected folder is walked by a DeleteFileVisitor,
 * and its removal is then announced through folderManager. Deleted folders are published back to
 * the event thread, where process adds them to the progress dialog, and done finishes that dialog.
 */
package de.lanteno.mediatool.folder;

import de.lanteno.content.Folder;
import de.lanteno.swing.ProgressDialog;

import java.util.Collections;
import java.util.List;

import javax.swing.SwingWorker;

class DeleteFoldersWorker extends SwingWorker<Void, Folder> {

    final ProgressDialog progressDialog;
    final DeleteFoldersAction action;
    /**
     * Running total of folders reported as deleted. It is changed only in process, which runs on
     * the event thread.
     */
    private int count = 0;

    DeleteFoldersWorker(DeleteFoldersAction action, ProgressDialog progressDialog) {
        this.action = action;
        this.progressDialog = progressDialog;
    }

    @Override
    protected Void doInBackground() {
        for (Folder folder : action.folders) {
            action.logger.debug("recursively deleting {}", folder);
            folder.accept(new DeleteFileVisitor(this));
            action.folderManager.publishPathRemovals(Collections.singleton(folder));
            action.logger.debug("posting resources removed {}", folder);
        }
        return null;
    }

    // SwingWorker.publish is protected; this lets the visitor report each deleted folder
    void publishDeleted(Folder folder) {
        publish(folder);
    }

    @Override
    protected void process(List<Folder> chunks) {
        if (action.folders.size() > 1) {
            count += chunks.size();
            progressDialog.setProgress(count);
        }
    }

    @Override
    protected void done() {
        progressDialog.finish();
    }
}
