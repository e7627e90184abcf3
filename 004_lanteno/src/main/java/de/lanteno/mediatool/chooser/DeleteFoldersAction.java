/*
 * Deletes the selected folders from disk after the user confirms in a yes/no dialog. The action
 * builds a DeleteFoldersDialog, and on OK it opens a progress dialog and drops the folders from
 * the browse view state. It then hands the work to a DeleteFoldersWorker, which walks each folder
 * with a DeleteVisitor and reports progress back. The worker reads the selection, logger, index
 * control and application context straight from this action's package-visible fields.
 */
package de.lanteno.mediatool.chooser;

import de.lanteno.app.ContextValue;
import de.lanteno.app.Injected;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.app.context.MediaSelection;
import de.lanteno.inject.Nullable;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.filter.BrowseStateUpdater;
import de.lanteno.mediatool.filter.BrowseViewPartState;
import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.dialog.DialogResult;
import de.lanteno.content.Folder;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The dialog, worker and visitor all read the folders, folderManager, context and log fields
 * directly, so these must stay package-visible.
 */
public class DeleteFoldersAction extends AbstractAction implements DeleteAction {

    @Injected
    IndexControl folderManager;
    @ContextValue
    SwingApplication context;
    MediaSelection<Folder> folders;
    /**
     * Logs under the DeleteAction interface name, not this class, so the dialog, worker and
     * visitor messages share one logger.
     */
    Logger log = LoggerFactory.getLogger(DeleteAction.class.getName());

    public DeleteFoldersAction(@Nullable @ContextValue String actionName, @ContextValue final MediaSelection<Folder> folders) {
        // A null injected name falls back to the localized "Browser.Actions.DeleteFolders" text.
        super(actionName != null ? actionName : Resources.getString("Browser.Actions.DeleteFolders"));
        this.folders = folders;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        Window window = EventWindows.getWindow(event);
        // Chooses the title key suffix from the count: exactly one folder gives "Single", and any
        // other count, including zero, gives "Multiple".
        DeleteFoldersDialog dialog = new DeleteFoldersDialog(this, window, 
                Resources.getString("DeleteFoldersDialog.Title." + (folders.size() == 1 ? "Single" : "Multiple")), 
                ButtonType.CANCEL_BUTTON,
                ButtonType.OK_BUTTON);
        // The OK and Cancel buttons are relabelled Yes and No to match a yes/no question.
        dialog.setOkButtonText(Resources.getString("Buttons.Yes"));
        dialog.setCancelButtonText(Resources.getString("Buttons.No"));
        DialogResult result = dialog.showDialog();
        if(result == DialogResult.OK) {
        
            ProgressDialog progressDialog = new ProgressDialog(window, Resources.getString("DeleteFoldersDialog.ProgressMonitor.DeletingFolders"));
            // A total is set only for more than one folder, matching the worker, which advances
            // progress only in that case.
            if(folders.size() > 1) {
                progressDialog.setTotal(folders.size());
            }
            progressDialog.show();

            final BrowseViewPartState state = context.lookup(BrowseViewPartState.class);
            // The folders leave the browse state on the event thread before deletion starts, so
            // the view stops showing them while the worker runs.
            BrowseStateUpdater.removeFolders(state, folders);
            new DeleteFoldersWorker(this, progressDialog, window).execute();
        }
    }
    
}
