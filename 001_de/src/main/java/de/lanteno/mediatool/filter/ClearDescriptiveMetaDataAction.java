/*
 * Asks for confirmation, then opens a progress dialog and hands a copy of the controller's current
 * selection to a ClearDescriptiveMetaDataWorker, which erases the descriptive metadata in the
 * background. The controller field is package-visible because the worker reaches the metadata
 * cache, providers, logger and application through it.
 */
package de.lanteno.mediatool.filter;

import com.google.common.collect.Lists;

import de.lanteno.swing2.Sequence;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.ProgressDialog;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

class ClearDescriptiveMetaDataAction extends AbstractAction {
    final BrowserPanelManager controller;
    private final Window owner;
    private final Sequence<ViewItem> items;

    ClearDescriptiveMetaDataAction(BrowserPanelManager browserPageController, String name,
                                      Window owner, Sequence<ViewItem> items) {
        super(name);
        controller = browserPageController;
        this.owner = owner;
        this.items = items;
    }
    @Override
    public void actionPerformed(ActionEvent e) {
        // Any answer but Yes, including closing the dialog, returns before anything is shown or
        // changed.
        if (JOptionPane.showConfirmDialog(
                owner, Resources.getText("ClearDescriptiveMetaData.Messages.RemoveDescriptiveMetaData"),
                Resources.getText("ClearDescriptiveMetaData.Title"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE) !=
            JOptionPane.YES_OPTION) {
            return;
        }

        Window parentWindow = EventWindows.windowFor(e);
        ProgressDialog progressMonitor = new ProgressDialog(parentWindow, Resources.getText("ClearDescriptiveMetaData.ProgressMonitor.Title"));
        progressMonitor.setMaximum(items.size());
        // The dialog is shown before the worker starts; the worker's done() finishes it.
        progressMonitor.show();

        // Copies the selection, so later selection changes cannot alter the list the worker
        // iterates.
        ArrayList<ViewItem> selection = Lists.newArrayList(controller.selection());
        ClearDescriptiveMetaDataWorker worker = new ClearDescriptiveMetaDataWorker(this, selection, parentWindow, progressMonitor);
        worker.execute();
    }
}
