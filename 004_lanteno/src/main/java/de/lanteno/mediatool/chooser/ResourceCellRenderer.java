/*
 * Renders FsNode list rows for the chooser. Directories get a sky-blue folder icon. Entries with a
 * non-empty label show it in brackets after the name, coloured with the theme's inactive text
 * colour through HTML.
 */
package de.lanteno.mediatool.chooser;

import com.google.common.base.Strings;

import de.lanteno.content.FsNode;
import de.lanteno.media.components.resource.Labeled;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.Size;
import de.lanteno.swing.IconName;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.renderer.ListItemRenderer;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JList;
import javax.swing.UIManager;

class ResourceCellRenderer extends ListItemRenderer {

	private Color inactiveTextColor = UIManager.getColor("textInactiveText");
	/**
	 * getRGB puts alpha in the top byte, so an opaque colour gives eight hex digits and dropping
	 * two leaves RGB; e.g. grey 128,128,128 gives ff808080, then 808080.
	 */
	private String inactiveTextHex = Integer
			.toHexString(inactiveTextColor.getRGB())
			.substring(2);

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index,
			boolean isSelected, boolean cellHasFocus) {

		// The base renderer runs first so that the icon and text set below override whatever it
		// put on this component.
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

		FsNode entry = (FsNode) value;

		if (entry.isDirectory()) {
			setIcon(SwingResources.getIcon(IconName.FOLDER.onHoverStart(), Size.REGULAR, ThemeConstants.SKY_BLUE));
		}

		if (entry instanceof Labeled) {
			String tag = ((Labeled) entry).getLabel();
			if (Strings.isNullOrEmpty(tag)) {
				setText(entry.getName());
			} else {
				setText("<html>" + entry.getName() + "&nbsp;&nbsp;<font color=\"#" + inactiveTextHex
						+ "\">[" + tag + "]" + "</font></html>");
			}
		} else {
			setText(entry.getName());
		}
		return this;
	}
}
