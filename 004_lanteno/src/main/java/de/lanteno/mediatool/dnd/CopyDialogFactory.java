/*
 * Answers a copier's per-file confirmation through a dialog and, once that dialog holds a choice,
 * reuses the choice for later files without asking again. The dialog lives in a field, so the
 * remembered choice lasts only as long as this factory, which importData creates fresh for each
 * copy.
 */
package de.lanteno.mediatool.dnd;

import de.lanteno.media.components.mm.CopyConfirmer;
import de.lanteno.media.components.mm.CopyResult;
import de.lanteno.mediatool.Resources;
import de.lanteno.content.FsNode;

import de.lanteno.swing.dialog.ButtonType;

import java.io.File;

import javax.swing.SwingUtilities;

@SuppressWarnings("unqualified-field-access")
class CopyDialogFactory implements CopyConfirmer {
    private CopyDialog dialog;
    final DropImportHandler owner;
    
    CopyDialogFactory(final DropImportHandler owner) {
        this.owner = owner;
    }

    @Override
    public CopyResult confirm(final File file, final FsNode indexEntry) {
        // A new dialog opens when none exists yet or when the last one ended without a recorded
        // choice. Otherwise the stored choice is wrapped in a result for this file without showing
        // anything.
        if (dialog == null || dialog.getLastChoice() == null) {
            dialog = new CopyDialog(SwingUtilities.getWindowAncestor(owner.getDropComponent()), Resources.getString("Actions.Copy"),
                    ButtonType.CANCEL_BUTTON, ButtonType.OK_BUTTON, 
                    file, indexEntry);
            return dialog.openAndGetResult();
        } else {
            return new CopyResult(file, indexEntry, dialog.getLastChoice());
        }
    }
}
