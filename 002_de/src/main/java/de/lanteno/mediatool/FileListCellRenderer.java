/*
 * List renderer that shows each File by its canonical path instead of its default string form.
 */
package de.lanteno.mediatool;

import java.awt.Component;
import java.io.File;
import java.io.IOException;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class FileListCellRenderer extends DefaultListCellRenderer {

	@Override
	public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
		try {
			// Every value must be a File, or a ClassCastException follows. An IOException from
			// resolving the path is rethrown as IllegalStateException.
			return super.getListCellRendererComponent(list, ((File) value).getCanonicalPath(), index, isSelected, cellHasFocus);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
