/*
 * Renders demo tree cells. DefaultTreeCellRenderer first sets up the selection state; then the
 * text is replaced with the DemoNode title and an icon is chosen. Level-one nodes get a home,
 * hard-drive or drive icon by index, and all other nodes get a sky-blue folder icon. A node whose
 * stored expanded flag is set gets an amber down-arrow badge; otherwise a locked node gets a grey
 * lock badge. The STATUS icon variant is picked whenever either flag is set.
 */
package de.lanteno.uicatalog;

import de.lanteno.swing.IconName;
import de.lanteno.swing.Size;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.ThemeConstants;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

class DemoTreeCellRenderer extends DefaultTreeCellRenderer {

    public DemoTreeCellRenderer() {
        setVerticalTextPosition(SwingConstants.CENTER);
        setVerticalAlignment(SwingConstants.CENTER);
        setIconTextGap(4);
        setTextNonSelectionColor(ThemeConstants.LIGHT_GRAY);
        setFont(ThemeConstants.FONT_REGULAR);
    }


    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {

        // The super call must come first: it applies colours, selection and the default icon,
        // which the text and icon set below then override.
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

        final DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
        final DemoNode nodeObj = (DemoNode) node.getUserObject();

        setText(nodeObj.title);

        // Level one holds the root's direct children, which TreeDemo shows as the top rows because
        // it hides the root.
        if (nodeObj.level == 1) {

            final Color iconColor = new Color(255, 255, 255, 180);
            final boolean hasStatus = nodeObj.expanded || nodeObj.locked;

            final IconName iconName;
            // Index 0 shows home, 1 shows hard drive, and 2 or higher shows drive. For example, a
            // fourth top-level node with index 3 shows the drive icon.
            if (nodeObj.index == 0) {
                iconName = hasStatus
                        ? IconName.HOME_STATUS
                        : IconName.HOME;

            } else if (nodeObj.index == 1) {
                iconName = hasStatus
                        ? IconName.HARDDRIVE_STATUS
                        : IconName.HARDDRIVE;

            } else {
                iconName = hasStatus
                        ? IconName.DRIVE_STATUS
                        : IconName.DRIVE;
            }

            // The expanded check comes first, so a node both expanded and locked shows only the
            // arrow badge.
            if (nodeObj.expanded) {
                setIcon(SwingResources.getDetailedIcon(iconName.onHoverStart(), Size.REGULAR, iconColor,
                        IconName.STATUS_ARROW_DOWN.onHoverStart(), ThemeConstants.AMBER));

            } else if (nodeObj.locked) {
                setIcon(SwingResources.getDetailedIcon(iconName.onHoverStart(), Size.REGULAR, iconColor,
                        IconName.STATUS_LOCK.onHoverStart(), ThemeConstants.GRAY_GHOST));

            } else {
                setIcon(SwingResources.getIcon(iconName.onHoverStart(), Size.REGULAR, iconColor));
            }

        } else {

            final boolean hasStatus = nodeObj.expanded || nodeObj.locked;

            final IconName iconName;
            // The folder shape follows the tree's live expansion passed in as expanded, while the
            // badge follows the DemoNode's random flag, so the two can disagree.
            if (expanded) {
                iconName = hasStatus
                        ? IconName.FOLDER_OPEN_STATUS
                        : IconName.FOLDER_OPEN;

            } else {
                iconName = hasStatus
                        ? IconName.FOLDER_STATUS
                        : IconName.FOLDER;
            }

            if (nodeObj.expanded) {
                setIcon(SwingResources.getDetailedIcon(iconName.onHoverStart(), Size.REGULAR, ThemeConstants.SKY_BLUE,
                        IconName.STATUS_ARROW_DOWN.onHoverStart(), ThemeConstants.AMBER));

            } else if (nodeObj.locked) {
                setIcon(SwingResources.getDetailedIcon(iconName.onHoverStart(), Size.REGULAR, ThemeConstants.SKY_BLUE,
                        IconName.STATUS_LOCK.onHoverStart(), ThemeConstants.GRAY_GHOST));

            } else {
                setIcon(SwingResources.getIcon(iconName.onHoverStart(), Size.REGULAR, ThemeConstants.SKY_BLUE));
            }
        }

        return this;
    }
}
