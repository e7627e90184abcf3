/*
 * Deletes the selected folders after the user confirms. actionPerformed shows a Yes/No dialog; on
 * OK it opens a progress dialog and starts a DeleteFoldersWorker in the background. The worker,
 * the dialog and the visitor all read the selection, folderManager and logger through this action,
 * so these fields are shared state. Errors thrown by the background deletion are shown in an error
 * dialog once the worker reaches DONE.
 */
package de.lanteno.mediatool.folder;

import javax.annotation.Nullable;
import de.lanteno.media.components.index.MediaManager;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.content.Folder;
import de.lanteno.support.DeprecatedMarker;
import de.lanteno.inject2.Injected;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.swing2.Selection;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing.SwingEvents;
import de.lanteno.swing.builder.BaseDialog;
import de.lanteno.swing.builder.DialogOption;
import de.lanteno.swing.builder.DialogResult;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteFoldersAction extends AbstractAction implements FolderAction {

    /**
     * Holds the folders to delete. Its size picks the singular or plural texts and decides whether
     * progress is counted.
     */
    Selection<Folder> folders;

    @Injected
    MediaManager folderManager;

    @DeprecatedMarker
    private SwingApplication registry;

    Logger logger = LoggerFactory.getLogger(FolderAction.class.getName());

    public DeleteFoldersAction(@Nullable @DeprecatedMarker String name, @DeprecatedMarker Selection<Folder> folders) {
        // A null name falls back to the localized default label.
        super(name != null ? name : de.lanteno.mediatool.Resources.getString("Browser.Actions.DeleteFolders"));
        this.folders = folders;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        final Window owner = SwingEvents.findWindow(e);

        BaseDialog<?> deleteFoldersDialog = new DeleteFoldersDialog(this, owner, de.lanteno.mediatool.Resources.getString(
                        "DeleteFoldersDialog." +
                                "Title." +
                                (folders.size() == 1 ? "Single" : "Multiple")), DialogOption.CANCEL_BUTTON,
                DialogOption.OK_BUTTON);

        deleteFoldersDialog.setOkText(de.lanteno.mediatool.Resources.getString("Buttons.Yes"));
        deleteFoldersDialog.setCancelText(de.lanteno.mediatool.Resources.getString("Buttons.No"));

        if (deleteFoldersDialog.showAndGetResult() == DialogResult.OK) {

            ProgressDialog progressDialog = new ProgressDialog(owner, de.lanteno.mediatool.Resources.getString
                    ("DeleteFoldersDialog.ProgressMonitor.DeletingFolders"));
            // A maximum is set only for more than one folder. The worker likewise reports progress
            // only in that case, so deleting a single folder shows no counted progress.
            if (folders.size() > 1) {
                progressDialog.setMaximum(folders.size());
            }
            progressDialog.show();

            final SwingWorker<Void, Folder> deleteFolderWorker = new DeleteFoldersWorker(this, progressDialog);
            deleteFolderWorker.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    // Reacts only when the "state" property turns DONE; other property changes,
                    // such as progress, are ignored.
                    if (!"state".equals(evt.getPropertyName()) || evt.getNewValue() != SwingWorker.StateValue.DONE) {
                        return;
                    }
                    try {
                        // get() is called only once the worker is done; anything thrown in
                        // doInBackground arrives here wrapped in ExecutionException.
                        deleteFolderWorker.get();
                    } catch (InterruptedException e1) {
                    } catch (ExecutionException e1) {
                        ErrorDialogs.showError(registry, owner, e1);
                    }
                }
            });
            // execute runs doInBackground off the event thread. The listener is attached before
            // this call so the DONE transition cannot be missed.
            deleteFolderWorker.execute();
        }
    }
}
