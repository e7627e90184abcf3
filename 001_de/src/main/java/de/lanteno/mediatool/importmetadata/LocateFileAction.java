/*
 * Action behind the dialog's locate button, which lets the user pick a file for the currently
 * selected item. The load dialog opens in a later event-queue task. A cancelled choice, with no
 * file or no directory, does nothing. The chosen file is converted to an item and passed to
 * matchItem.
 */
package de.lanteno.mediatool.importmetadata;

import com.google.common.base.Strings;

import de.lanteno.file.FileUtils;
import de.lanteno.logging.LogFormatter;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.FileDialogs;
import de.lanteno.ui.action.BaseAction;

import java.awt.FileDialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

class LocateFileAction extends BaseAction {
	final ImportMetadataDialog owner;

	LocateFileAction(ImportMetadataDialog parent, String label) {
		super(label);
		this.owner = parent;
	}

	@Override public void actionPerformed(ActionEvent e) {
		if(owner.model.selectedItemProperty().getValue() == null) {
			return;
		}

		final Window window = EventWindows.windowFor(e);
		SwingUtilities.invokeLater(() -> {
			FileDialog fd = FileDialogs.createFileDialog(window, "Choose", FileDialog.LOAD);
			fd.setVisible(true);
			if (Strings.isNullOrEmpty(fd.getFile()) || Strings.isNullOrEmpty(fd.getDirectory())) {
				return;
			}

			final File file = new File(fd.getDirectory(), fd.getFile());
			try {
				// The selected item is read again after the file dialog closes, so the file goes
				// to whatever is selected at that moment. Any failure shows a warning dialog and
				// is logged.
				owner.model.matchItem(owner.model.selectedItemProperty().getValue(), FileUtils.toItem(file));
			} catch (Exception ex) {
				JOptionPane.showMessageDialog(null,
					Resources.getText("ImportMetadataDialog.WarningDialog.SelectItem.Message"),
					Resources.getText("ImportMetadataDialog.WarningDialog.SelectItem.Title"),
					JOptionPane.WARNING_MESSAGE);
				owner.log.error("Could not create item for file {}", LogFormatter.describe(file), ex);
				ex.printStackTrace();
			}
		});
	}
}
