/*
 * Deletes the selected folders after the user confirms. actionPerformed shows a
 * DeleteFoldersDialog; on OK it opens a progress dialog, deselects the folders in the library
 * model and starts a DeleteFoldersWorker in the background. The dialog, the worker and its visitor
 * read the selection, logger and resource registry directly from this action's package-visible
 * fields.
 */
package de.lanteno.mediatool.folders;

import de.lanteno.app.Assisted;
import de.lanteno.app.Injected;
import de.lanteno.app.desktop.Application;
import de.lanteno.app.desktop.Selection;
import de.lanteno.content.Folder;

import de.lanteno.inject.IgnoreMarker;
import de.lanteno.media.components.mediamanager.ProviderRegistry;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.browse.LibraryModel;
import de.lanteno.mediatool.browse.LibrarySelection;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing.dialog.DialogOption;
import de.lanteno.swing.dialog.DialogResult;
import de.lanteno.swing.dialog.StandardDialog;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteFoldersAction extends AbstractAction implements FolderActionBinding {

    Selection<Folder> selection;

    @Injected
    ProviderRegistry resourceManager;
    @Assisted
    Application context;

    /**
     * Named after FolderActionBinding, not this class, and shared with DeleteFoldersWorker and
     * DeleteVisitor for their debug output.
     */
    Logger logger = LoggerFactory.getLogger(FolderActionBinding.class.getName());

    public DeleteFoldersAction(@IgnoreMarker @Assisted String name,
                               @Assisted Selection<Folder> selection) {
        // A null name falls back to the localized default label.
        super(name != null ? name : Resources.getMessage("Browser.Actions.DeleteFolders"));
        this.selection = selection;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        Window owner = EventWindows.getWindow(evt);

        // The title key ends in Single for exactly one folder and Multiple otherwise, so three
        // folders use "DeleteFoldersDialog.Title.Multiple".
        StandardDialog dialog = new DeleteFoldersDialog(this,
                owner,
                Resources.getMessage("DeleteFoldersDialog.Title." + (selection.size() == 1 ? "Single" : "Multiple")),
                DialogOption.CANCEL_BUTTON,
                DialogOption.OK_BUTTON);
        // Yes and No replace the usual OK and Cancel captions, because the dialog asks a question.
        dialog.setOkText(Resources.getMessage("Buttons.Yes"));
        dialog.setCancelText(Resources.getMessage("Buttons.No"));

        if (dialog.showDialog() == DialogResult.OK) {

            ProgressDialog monitor = new ProgressDialog(owner, Resources.getMessage("DeleteFoldersDialog.ProgressMonitor.DeletingFolders"));

            // A maximum is set only for more than one folder, matching the worker, which updates
            // progress only in that case.
            if (selection.size() > 1) {
                monitor.setMaximum(selection.size());
            }

            monitor.start();

            // Deselection happens before the worker starts, while the folders still exist on disk.
            LibrarySelection.deselectFolders(context.getInstance(LibraryModel.class), selection);

            // execute returns at once; deletion runs off the event thread, and the worker closes
            // the monitor when it finishes.
            new DeleteFoldersWorker(this, monitor, owner).execute();
        }
    }
}
