/*
 * Asks the user to confirm, then clears descriptive metadata of the selection captured when the
 * menu was built, by opening a progress dialog sized to that selection and starting a
 * ClearMetadataWorker with the copied items.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.swing.EventWindows;
import com.google.common.collect.Lists;

import de.lanteno.mediatool.Resources;
import de.lanteno.swing2.Selection;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing.SwingEvents;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

class ClearMetadataAction
        extends AbstractAction {

    /**
     * Parent of the confirmation dialog only; the progress dialog and the worker use the window
     * found from the event.
     */
    final Window owner;
    final Selection selection;
    final BrowseManager manager;

    ClearMetadataAction(final BrowseManager manager, final String name, final Window owner,
            final Selection selection) {
        super(name);
        this.manager = manager;
        this.owner = owner;
        this.selection = selection;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Any answer other than Yes, including closing the dialog, cancels without opening a
        // progress dialog.
        if (JOptionPane.showConfirmDialog(owner, Resources.getString("ClearDescriptiveMetaData.Messages.RemoveDescriptiveMetaData"),
                Resources.getString("ClearDescriptiveMetaData.Title"),
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
        }
        Window parent = EventWindows.windowFor(event);
        ProgressDialog dialog = new ProgressDialog(parent,
                Resources.getString("ClearDescriptiveMetaData.ProgressMonitor.Title"));
        // The total and the items given to the worker both come from the selection captured
        // when the menu was built.
        // Copied into a list, so the worker does not see later selection changes.
        ArrayList<ViewItem> itemsToClear = Lists.newArrayList(selection);
        // The total equals the item count, so three selected items give a total of 3.
        dialog.setTotal(itemsToClear.size());
        dialog.show();
        new ClearMetadataWorker(this, itemsToClear, parent, dialog).execute();
    }
}
