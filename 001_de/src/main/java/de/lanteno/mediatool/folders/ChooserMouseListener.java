package de.lanteno.mediatool.folders;

import de.lanteno.content.FsNode;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * A single click on a folder sets confirm from its writability. A double click opens it. Files and
 * other buttons are ignored.
 */
class ChooserMouseListener extends MouseAdapter {

    final ResourceChooserDialog dialog;

    ChooserMouseListener(final ResourceChooserDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void mouseClicked(final MouseEvent e) {
        if (e.isConsumed() || !SwingUtilities.isLeftMouseButton(e)) {
            return;
        }

        // AWT sends a click with count 1 and then one with count 2 for a double click, so both
        // branches run in turn.
        if (e.getClickCount() > 0) {
            final FsNode entry = (FsNode) dialog.entryList.getSelectedValue();
            if (entry != null && entry.isDirectory()) {
                if (e.getClickCount() == 1) {
                    dialog.setOkEnabled(entry.canWrite());
                }
                if (e.getClickCount() == 2) {
                    dialog.browser.selectedFolderProperty().setValue(FsNode.toDirectory(entry));
                }
            }
        }
    }
}
