/*
 * Renders each navigator tree row as a label whose font, text and status icon are chosen from the
 * node's user object. Section headers get the section font, text from resources and no icon.
 * Volumes and folders get a location-type icon, and the icon's variant encodes drill-down, busy,
 * unavailable and access flags. The expanded and removable state for that variant comes from the
 * shared NavigatorModel; Swing's expanded flag only picks an open or closed folder shape. All
 * icons are built once, when the class loads, into static maps.
 */
package de.lanteno.mediatool.navigator;

import com.google.common.base.Strings;
import com.google.common.html.HtmlEscapers;

import de.lanteno.base.Nameable;
import de.lanteno.common.event.EventBus;
import de.lanteno.media.components.mediamanager.ProviderType;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.ButtonFonts;
import de.lanteno.swing.Theme;
import de.lanteno.swing.f.AccessFlag;
import de.lanteno.swing.f.LocationType;
import de.lanteno.swing.f.StatusIconBuilder;
import de.lanteno.swing.async.DpiScaler;

import java.awt.Component;
import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

class NavigatorCellRenderer extends DefaultTreeCellRenderer {

    /**
     * Each static map holds one prebuilt icon per location type for one flag combination, so
     * rendering only looks icons up; each drill map adds DRILLDOWN to the flags of its
     * counterpart.
     */
    private static final Map<LocationType, Icon> readWriteIcons =
            createIconMap(AccessFlag.READABLE, AccessFlag.WRITEABLE);

    private static final Map<LocationType, Icon> drillReadWriteIcons =
            createIconMap(AccessFlag.DRILLDOWN, AccessFlag.READABLE, AccessFlag.WRITEABLE);

    private static final Map<LocationType, Icon> readableIcons =
            createIconMap(AccessFlag.READABLE);

    private static final Map<LocationType, Icon> drillReadableIcons =
            createIconMap(AccessFlag.DRILLDOWN, AccessFlag.READABLE);

    private static final Map<LocationType, Icon> busyIcons =
            createIconMap(AccessFlag.BUSY);

    private static final Map<LocationType, Icon> plainIcons =
            createIconMap();

    private static final Map<LocationType, Icon> drillIcons =
            createIconMap(AccessFlag.DRILLDOWN);

    private static final Map<LocationType, Icon> unavailableIcons =
            createIconMap(AccessFlag.UNAVAILABLE);

    private static final Map<LocationType, Icon> drillUnavailableIcons =
            createIconMap(AccessFlag.DRILLDOWN, AccessFlag.UNAVAILABLE);

    /**
     * Builds one icon for each of the ten listed location types with the given flags. A type
     * missing from this list has no entry, so a lookup for it returns null and the row gets no
     * icon.
     */
    private static Map<LocationType, Icon> createIconMap(AccessFlag... flags) {
        Map<LocationType, Icon> m = new HashMap<>();

        m.put(LocationType.DROPBOX, StatusIconBuilder.create(LocationType.DROPBOX).setFlags(flags).build());
        m.put(LocationType.FOLDER, StatusIconBuilder.create(LocationType.FOLDER).setFlags(flags).build());
        m.put(LocationType.FOLDER_OPEN, StatusIconBuilder.create(LocationType.FOLDER_OPEN).setFlags(flags).build());
        m.put(LocationType.HOME, StatusIconBuilder.create(LocationType.HOME).setFlags(flags).build());
        m.put(LocationType.INTERNAL_DRIVE, StatusIconBuilder.create(LocationType.INTERNAL_DRIVE).setFlags(flags).build());
        m.put(LocationType.JELLYFISH, StatusIconBuilder.create(LocationType.JELLYFISH).setFlags(flags).build());
        m.put(LocationType.LUCIDLINK, StatusIconBuilder.create(LocationType.LUCIDLINK).setFlags(flags).build());
        m.put(LocationType.NETWORK_DEVICE, StatusIconBuilder.create(LocationType.NETWORK_DEVICE).setFlags(flags).build());
        m.put(LocationType.POSTLAB_DRIVE, StatusIconBuilder.create(LocationType.POSTLAB_DRIVE).setFlags(flags).build());
        m.put(LocationType.REMOVABLE_DEVICE, StatusIconBuilder.create(LocationType.REMOVABLE_DEVICE).setFlags(flags).build());

        return m;
    }

    private final NavigatorModel treeState;

    /**
     * getRGB puts alpha in the top byte, so an opaque color such as 0xFFAABBCC prints as
     * "ffaabbcc" and substring(2) leaves "aabbcc" for an HTML font color.
     */
    private final String enabledColorHex = Integer.toHexString(Theme.LIGHT_GRAY.getRGB()).substring(2);

    private final String disabledColorHex = Integer.toHexString(Theme.GRAY_126.getRGB()).substring(2);

    private final String dimColorHex = Integer.toHexString(Theme.GRAY_126.getRGB()).substring(2);

    private final String highlightColorHex = Integer.toHexString(Theme.GRAY_175.getRGB()).substring(2);

    /**
     * Text is placed at the top relative to the icon, the label is centered vertically, and the
     * 4-pixel icon gap is scaled for screen DPI; unselected text takes the look-and-feel's "text"
     * color.
     */
    public NavigatorCellRenderer(NavigatorModel treeState, EventBus eventBus) {
        this.treeState = treeState;

        this.setVerticalTextPosition(SwingConstants.TOP);
        this.setVerticalAlignment(SwingConstants.CENTER);
        this.setIconTextGap(DpiScaler.scale(4));

        this.setTextNonSelectionColor(UIManager.getColor("text"));
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean isSelected,
                                                  boolean expanded, boolean isLeaf,
                                                  int row, boolean hasFocus) {
        // The super call resets colors, enabled state and icon for this row, so the disabled state
        // set below for an unavailable volume does not carry over to the next row drawn with this
        // same component.
        super.getTreeCellRendererComponent(tree, value, isSelected, expanded, isLeaf, row, hasFocus);

        Object item = ((DefaultMutableTreeNode) value).getUserObject();

        setFont(fontFor(tree, item, isSelected, expanded, isLeaf, row, hasFocus));
        setText(labelFor(tree, item, isSelected, expanded, isLeaf, row, hasFocus));
        setIcon(iconFor(tree, item, isSelected, expanded, isLeaf, row, hasFocus));

        // Every row's foreground is then set to the surface color; for volumes, the font tags in
        // the HTML text decide the visible color of the name.
        setForeground(Theme.SURFACE_COLOR);

        if (item instanceof ViewVolume volume) {
            // An unavailable volume is drawn disabled. Using the current icon as the disabled icon
            // keeps its status icon instead of the grayed copy Swing would derive, and the
            // foreground depends on the row being both selected and focused.
            if (!volume.isAvailable()) {
                setDisabledIcon(getIcon());
                setEnabled(false);
                setForeground(isSelected && hasFocus ? Theme.OVERLAY_200 : Theme.FOCUS_OVERLAY);
            }
        }

        return this;
    }

    /**
     * Picks the text by the user object's type, checked in this order: section, volume, folder,
     * any Nameable, and otherwise "<unknown>"; only the volume branch returns HTML.
     */
    public String labelFor(JTree tree, Object value, boolean isSelected, boolean expanded, boolean isLeaf, int row, boolean hasFocus) {
        if (value instanceof NavigatorSection) {
            return Resources.getText("Navigator.Categories." + ((NavigatorSection) value).name());
        } else if (value instanceof ViewVolume volume) {
            // An available volume shows its label and an unavailable one its name; a null or empty
            // result gives "<unknown>".
            String name = volume.isAvailable() ? volume.getLabel() : volume.getName();

            if (Strings.isNullOrEmpty(name)) {
                return "<unknown>";
            } else {
                String res;
                // names come from devices and are shown as HTML, so they are escaped
                String safeName = HtmlEscapers.htmlEscaper().escape(name);

                if (volume.isAvailable()) {
                    // Available names use the enabled color; unavailable names use the disabled
                    // color inside <s>, so they appear struck through.
                    res = "<font color=\"#" + enabledColorHex + "\">" + safeName + "</font>";
                } else {
                    res = "<font color=\"#" + disabledColorHex + "\"><s>" + safeName + "</s></font>";
                }

                // Only workspace providers append the volume label in brackets, escaped like the
                // name and brighter when the row is selected and focused; for example, name Media
                // and label WS1 display as "Media [WS1]".
                if (volume.getProvider().getStatusInfo() == ProviderType.WORKSPACE) {
                    String volumeLabel = volume.getVolumeLabel();
                    if (volumeLabel != null) {
                        res += " <font color=\"#" + ((isSelected && hasFocus) ? highlightColorHex : dimColorHex) + "\">["
                                + HtmlEscapers.htmlEscaper().escape(volumeLabel) + "]</font>";
                    }
                }

                return "<html>" + res + "</html>";
            }
        } else if (value instanceof ViewFolder) {
            // Folder labels and Nameable names go out as plain text, not HTML.
            return ((ViewFolder) value).getLabel();
        } else if (value instanceof Nameable) {
            return ((Nameable) value).getName();
        } else {
            return "<unknown>";
        }
    }

    public Font fontFor(JTree tree, Object value, boolean isSelected, boolean expanded, boolean isLeaf, int row, boolean hasFocus) {
        if (value instanceof NavigatorSection) {
            return ButtonFonts.SECTION_FONT;
        } else {
            return ButtonFonts.DEFAULT_FONT;
        }
    }

    /**
     * Resolves a location type for volumes and folders, then picks the icon map from the model's
     * expanded and removable state, availability, and the node's ejectable and indexed flags.
     */
    public Icon iconFor(JTree tree, Object value, boolean isSelected, boolean expanded, boolean isLeaf, int row, boolean hasFocus) {
        if (value instanceof NavigatorSection) {
            return null;
        } else {
            LocationType type = null;

            // The row's path is looked up so the shared model can be asked about this node rather
            // than relying on Swing's flags.
            TreePath p = tree.getPathForRow(row);

            boolean mediaObjectExpanded = treeState.isExpanded(p);
            boolean mediaObjectRemovable = treeState.isRemovable(p);
            boolean mediaObjectAvailable = true;
            boolean isMediaVolume = false;
            boolean mediaObjectEjectable = false;

            if (value instanceof ViewVolume) {
                ViewVolume v = (ViewVolume) value;

                // A system volume is always HOME; any other volume maps its provider's service
                // type, when it has one, through the service icon mapping.
                if (!v.isSystem()) {
                    if (v.getProvider().getServiceType() != null) {
                        type = de.lanteno.mediatool.ServiceIcons.mapping.locationTypeFor(v.getProvider().getServiceType());
                    }
                } else {
                    type = LocationType.HOME;
                }

                // With no mapped type, the fallback checks unavailable, hidden, locked and
                // read-only in that order, and otherwise uses an open or closed folder from
                // Swing's expanded flag.
                if (type == null) {
                    if (!v.isAvailable()) {
                        type = LocationType.FOLDER;
                    } else if (v.isHidden()) {
                        type = LocationType.INTERNAL_DRIVE;
                    } else if (v.isLocked()) {
                        type = LocationType.NETWORK_DEVICE;
                    } else if (v.isReadOnly()) {
                        type = LocationType.REMOVABLE_DEVICE;
                    } else {
                        type = expanded ? LocationType.FOLDER_OPEN : LocationType.FOLDER;
                    }
                }

                mediaObjectAvailable = v.isAvailable();
                isMediaVolume = v.isIndexed();
                mediaObjectEjectable = v.isEjectable();
            } else if (value instanceof ViewFolder) {
                // Folder nodes keep the default availability of true and take only the folder
                // shape; any other user object leaves the type null, which yields no icon.
                ViewFolder v = (ViewFolder) value;

                type = expanded ? LocationType.FOLDER_OPEN : LocationType.FOLDER;
                isMediaVolume = v.isIndexed();
                mediaObjectEjectable = v.isEjectable();
            }

            // the icon variant depends on drill-down, availability, busy state and access flags
            if (type != null) {
                // The model's expanded state selects the drill maps. For an available node that is
                // not removable: not ejectable and not indexed gives drillIcons; ejectable and not
                // indexed gives drillReadWriteIcons for INTERNAL_DRIVE and drillReadableIcons for
                // any other type; indexed gives drillReadWriteIcons. A removable node gets
                // busyIcons and an unavailable one drillUnavailableIcons.
                if (mediaObjectExpanded) {
                    if (!mediaObjectAvailable) {
                        return drillUnavailableIcons.get(type);
                    } else {
                        return mediaObjectRemovable ? busyIcons.get(type) : (!mediaObjectEjectable && !isMediaVolume ? drillIcons.get(type) : (mediaObjectEjectable && !isMediaVolume ? (type == LocationType.INTERNAL_DRIVE ? drillReadWriteIcons.get(type) : drillReadableIcons.get(type)) : drillReadWriteIcons.get(type)));
                    }
                } else {
                    if (!mediaObjectAvailable) {
                        return unavailableIcons.get(type);
                    } else {
                        // Makes the same choices using the maps without DRILLDOWN; for example, an
                        // ejectable, unindexed REMOVABLE_DEVICE gets readableIcons.
                        return mediaObjectRemovable ? busyIcons.get(type) : (!mediaObjectEjectable && !isMediaVolume ? plainIcons.get(type) : (mediaObjectEjectable && !isMediaVolume ? (type == LocationType.INTERNAL_DRIVE ? readWriteIcons.get(type) : readableIcons.get(type)) : readWriteIcons.get(type)));
                    }
                }
            } else {
                return null;
            }
        }
    }
}
