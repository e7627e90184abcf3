/*
 * Menu action that, after the user confirms, clears the descriptive metadata of the selected items
 * in the background. It opens a progress dialog sized to the selection and hands a copy of the
 * multi-selection to a ClearMetadataWorker, which advances and finally closes that dialog.
 */
package de.lanteno.mediatool.browse;

import com.google.common.collect.Lists;

import de.lanteno.mediatool.Resources;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing.dialog.OptionDialog;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

class ClearMetadataAction extends AbstractAction {

    final ItemContextMenu owner;

    ClearMetadataAction(ItemContextMenu owner, String actionCommand) {
        super(actionCommand);
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        // risky action alert, take care of operation...
        int ret = OptionDialog.showConfirmTyped(
                owner.owner,Resources.getText("ClearDescriptiveMetaData.Messages.RemoveDescriptiveMetaData"),
                Resources.getText("ClearDescriptiveMetaData.Title"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE
        );
        // Any answer but Yes, including closing the dialog, ends here before any progress dialog
        // or worker is created.
        if (ret != JOptionPane.YES_OPTION) {
            return;
        }

        // This local owner shadows the field, so the menu is reached through this.owner below.
        final Window owner = EventWindows.getWindow(e);
        final ProgressDialog monitor = new ProgressDialog(owner,
                Resources.getText("ClearDescriptiveMetaData.ProgressMonitor.Title"));
        monitor.setMaximum(this.owner.selection.size());
        monitor.show();
        // Copies the selection so that later selection changes cannot alter the list the worker
        // walks.
        final ArrayList list = Lists.newArrayList(this.owner.multiSelection.selection());
        new ClearMetadataWorker(this,list, owner, monitor).execute();
    }

}
