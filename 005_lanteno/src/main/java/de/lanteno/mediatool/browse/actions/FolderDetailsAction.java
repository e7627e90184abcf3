package de.lanteno.mediatool.browse.actions;

import de.lanteno.media.components.index.IndexEntry;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.dialog.OptionDialog;
import de.lanteno.swing2.SelectionModel;

import java.awt.event.ActionEvent;

import javax.inject.Inject;
import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 * Development entry of the navigator's context menu: shows every field of the selected folder's
 * index entry, or the selected folder itself.
 */
public class FolderDetailsAction extends AbstractAction {

    private final SelectionModel<Object> selection;

    @Inject
    public FolderDetailsAction(SelectionModel<Object> selection) {
        super("Folder Details");
        this.selection = selection;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object item = selection.selection().first();
        String details = item instanceof IndexEntry ? ((IndexEntry) item).describe() : String.valueOf(item);
        OptionDialog.showMessageTitled(EventWindows.getWindow(e), details, "Folder Details",
                JOptionPane.INFORMATION_MESSAGE);
    }
}
