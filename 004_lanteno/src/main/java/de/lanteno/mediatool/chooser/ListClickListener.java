/*
 * Turns left clicks on the chooser's list into actions on directory entries. A single click
 * enables OK if the entry is selectable, and a double click opens the entry by setting the model's
 * folder property.
 */
package de.lanteno.mediatool.chooser;

import de.lanteno.content.FsNode;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

class ListClickListener extends MouseAdapter {

	final ResourceChooserDialog chooser;

	ListClickListener(ResourceChooserDialog resourceChooser) {
		this.chooser = resourceChooser;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		if (e.isConsumed() || !SwingUtilities.isLeftMouseButton(e)) {
			return;
		}
		if (e.getClickCount() > 0) {
			FsNode entry = (FsNode) chooser.list.getSelectedValue();
			if (entry != null && entry.isDirectory()) {
				// A click count of 3 or more matches neither branch, and clicks on files change
				// nothing.
				if (e.getClickCount() == 1) {
					chooser.setOkEnabled(entry.isSelectable());
				}
				if (e.getClickCount() == 2) {
					chooser.model.folderProperty().setValue(FsNode.asFolder(entry));
				}
			}
		}
	}
}
