/*
 * Asks the user to confirm deleting the folders in the injected sequence, then deletes them off
 * the event thread. actionPerformed shows a DeleteFoldersDialog that reads this action's folders,
 * opens a progress dialog, closes detail views showing those folders, and hands itself to a
 * DeleteFoldersWorker. The worker and its visitor read the folders, logger, eventBus and session
 * fields back through this action.
 */
package de.lanteno.mediatool.folders;

import de.lanteno.content.Folder;
import de.lanteno.inject.Primary;
import de.lanteno.inject.Secondary;
import de.lanteno.swing2.Sequence;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.filter.BrowserView;
import de.lanteno.mediatool.filter.ViewUtils;
import de.lanteno.mixins.Ignored;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.dialog.DialogResult;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteFoldersAction extends AbstractAction implements DeleteFoldersActionType
{
    /**
     * Set once in the constructor. Its size picks the singular or plural texts here and in the
     * dialog, and the worker deletes each element in order.
     */
    Sequence<Folder> folders;

    @Primary
    IndexControl eventBus;

    @Secondary
    SwingApplication session;

    Logger logger = LoggerFactory.getLogger(DeleteFoldersActionType.class.getName());

    public DeleteFoldersAction(@Ignored @Secondary String name, @Secondary Sequence<Folder> folders)
    {
        // A null name falls back to the localized default label.
        super(name != null ? name : Resources.getText("Browser.Actions.DeleteFolders"));
        this.folders = folders;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        Window window = EventWindows.windowOf(e);
        ButtonDialog<Void> dialog = new DeleteFoldersDialog(
                this,
                window,
                Resources.getText("DeleteFoldersDialog.Title." + (this.folders.size() == 1 ? "Single" : "Multiple")),
                ButtonType.CANCEL_BUTTON, ButtonType.OK_BUTTON);

        dialog.setOkText(Resources.getText("Buttons.Yes"));
        dialog.setCancelText(Resources.getText("Buttons.No"));

        // Only the OK result, relabelled Yes, starts deletion; any other result does nothing.
        if (dialog.showDialog() == DialogResult.OK)
        {
            ProgressDialog progressMonitor;

            progressMonitor = new ProgressDialog(window, Resources.getText("DeleteFoldersDialog.ProgressMonitor.DeletingFolders"));

            // A single folder leaves the maximum unset, matching the worker, which only reports
            // progress for two or more folders; three folders give a maximum of 3.
            if (this.folders.size() > 1)
            {
                progressMonitor.setMaximum(this.folders.size());
            }

            progressMonitor.show();
            // Detail views of these folders are disposed before the worker starts deleting their
            // contents.
            ViewUtils.disposeDetailViews(this.session.getInstance(BrowserView.class), this.folders);

            // execute returns at once; the deletion runs on a background thread, and the worker's
            // done() closes the progress dialog.
            new DeleteFoldersWorker( this, progressMonitor, window).execute();
        }
    }
}
