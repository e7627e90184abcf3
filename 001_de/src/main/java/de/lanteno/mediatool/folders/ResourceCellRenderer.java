/*
 * Renders FsNode entries in the chooser list: directories get the folder icon, and the text is the
 * entry name, followed by its label in brackets in the inactive text colour when the node is
 * Labeled with a non-empty label.
 */
package de.lanteno.mediatool.folders;

import com.google.common.base.Strings;

import de.lanteno.content.FsNode;
import de.lanteno.media.components.resource.Labeled;
import de.lanteno.swing.Size;
import de.lanteno.swing.IconName;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.renderer.ListItemRenderer;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JList;
import javax.swing.UIManager;

class ResourceCellRenderer extends ListItemRenderer {

    private Color inactiveColor = UIManager.getColor("textInactiveText");
    /**
     * getRGB() packs alpha into the top byte, so for an opaque colour toHexString gives eight
     * digits and substring(2) keeps RRGGBB: 0xFF808080 becomes "ff808080", then "808080".
     */
    private String inactiveColorHex = Integer.toHexString(inactiveColor.getRGB()).substring(2);

    @Override
    public Component getListCellRendererComponent(final JList<?> list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

        final FsNode node = (FsNode) value;

        if (node.isDirectory()) {
            setIcon(SwingResources.getIcon(IconName.FOLDER.onHoverStart(), Size.REGULAR, ThemeConstants.SKY_BLUE));
        }

        if (node instanceof Labeled) {
            final String label = ((Labeled) node).getLabel();
            if (Strings.isNullOrEmpty(label)) {
                setText(node.getName());
            } else {
                // Two non-breaking spaces separate name and label inside the HTML text.
                setText("<html>" + node.getName() + "&nbsp;&nbsp;<font color=\"#" + inactiveColorHex + "\">[" + label + "]</font></html>");
            }
        } else {
            setText(node.getName());
        }
        return this;
    }
}
