/*
 * Action that asks for a tag name and removes that tag from the sample info of every selected file
 * that has it. It calls start() on each sample info it changed, and any error is shown in a
 * dialog.
 */
package de.lanteno.mediatool.tagedit;

import de.lanteno.content.RegularFile;
import de.lanteno.inject.Secondary;
import de.lanteno.swing2.SelectionModel;
import de.lanteno.swing2.Sequence;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.metadata.SampleInfo;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.dialog.InputDialog;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class RemoveTagActionImpl extends AbstractAction implements RemoveTagAction {

    @Secondary
    private SelectionModel<RegularFile> selectionProvider;

    @Secondary
    private SwingApplication errorReporter;

    public RemoveTagActionImpl() {
        super("Remove Tag");
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        Window window = EventWindows.windowOf(evt);
        Sequence<RegularFile> selection = selectionProvider.selection();

        try {
            String key = InputDialog.showInputDialog(window, "Remove Tag", "Tag", null);
            // A null key means the input dialog gave no name, and nothing is changed.
            if (key != null) {
                for (RegularFile file : selection) {
                    SampleInfo sinfo = file.adaptTo(SampleInfo.class);
                    if (sinfo != null && sinfo.getConfig().containsKey(key)) {
                        sinfo.getConfig().remove(key);
                        sinfo.start();
                    }
                }
            }
        } catch (Exception e) {
            // An exception on one file ends the loop, so the files already handled keep their
            // changes.
            ErrorDialogs.showError(errorReporter, window, "Error removing tag", e);
        }
    }
}
