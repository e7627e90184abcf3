/*
 * Deletes the selected files after the user confirms, running the deletion in a DeleteItemsWorker
 * behind a progress dialog. actionPerformed splits the selection into deletable and read-only
 * files. If nothing can be deleted it warns and stops; otherwise it shows DeleteConfirmDialog with
 * both lists. On OK it starts the worker with a copy of the deletable list, plus a listener that
 * reports a worker failure through ErrorDialogs.
 */
package de.lanteno.mediatool.actions;

import com.google.common.collect.Lists;

import de.lanteno.media.components.index.MediaManager;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.content.RegularFile;
import de.lanteno.inject2.Injected;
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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteItemsActionImpl extends AbstractSelectionAction<RegularFile> implements DeleteItemsAction {
    
    private static final int DEFAULT_MODE = 0;
    Logger log = LoggerFactory.getLogger(getClass().getName());

    @Injected
    MediaManager workspace;
    
    public DeleteItemsActionImpl() {
        super(Resources.getString("Browser.Actions.DeleteItems"));
    }

    @Override
    public void actionPerformed(ActionEvent event) {

        final Window parent = SwingEvents.findWindow(event);
        final Selection<RegularFile> deleteItems = selection.selection();

        List<RegularFile> deletable = new ArrayList<>();
        List<RegularFile> notDeletable = new ArrayList<>();
        for (RegularFile m : deleteItems) {
            // A file counts as deletable only if its file system is writable and it reports itself
            // deletable. Of three selected files with one on a read-only file system, two are
            // deletable and one goes to notDeletable.
            if (! m.getFileSystem().isWritable() || ! m.isDeletable()) {
                notDeletable.add(m);
            } else {
                deletable.add(m);
            }
        }

        // When nothing is deletable, no confirmation is asked: a warning is shown and the method
        // returns.
        if (deletable.isEmpty()) {
            
            JOptionPane.showMessageDialog(parent,
                                          Resources.getString("DeleteItems.Dialog.Messages.AllSelectedItemsAreReadOnly"),
                                          Resources.getString("DeleteItems.Dialog.Warnings.CannotDelete"),
                                          JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        // The dialog gets both lists so it can warn about the read-only items it will skip.
        BaseDialog<?> confirm = new DeleteConfirmDialog(this, parent, Resources.getString("DeleteItems.Dialog.Title"),new DialogOption[]{DialogOption.CANCEL_BUTTON,DialogOption.OK_BUTTON,DialogOption.SHORT_MESSAGE},deletable,notDeletable);
        confirm.setOkText(Resources.getString("Buttons.Yes")); // use Yes-No
        confirm.setCancelText(Resources.getString("Buttons.No"));
        DialogResult answer = confirm.showAndGetResult();

        if (answer == DialogResult.OK) {

            ProgressDialog progress = new ProgressDialog(parent, Resources.getString("DeleteItems.Dialog.ProgressMonitor.DeletingItems"));
            // The worker gets its own copy of the list, and the progress maximum equals its size,
            // for example 2 for two files.
            List<RegularFile> copy = Lists.newArrayList(deletable);
            progress.setMaximum(copy.size());
            progress.show();
            
            final SwingWorker<Void, RegularFile> worker = new DeleteItemsWorker(this, copy, progress);
            // The listener is added before execute, so the DONE state change cannot be missed.
            // SwingWorker sends these events on the event dispatch thread, where an error dialog
            // may be shown.
            worker.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    // Every other property change, such as progress, is ignored.
                    if (!"state".equals(evt.getPropertyName()) || evt.getNewValue() != SwingWorker.StateValue.DONE) {
                        return;
                    }
                    try {
                        // Collects the worker's result once it has finished.
                        worker.get();
                    } catch (InterruptedException e) {

                        // we were cancelled, bye bye
                    } catch (ExecutionException e) {

                        // A failure inside the worker arrives wrapped in an ExecutionException and
                        // is passed to ErrorDialogs with the same parent window.
                        ErrorDialogs.showError(actionFactory, parent, e);
                    }
                }
            });
            worker.execute();
        } 
    }
}
