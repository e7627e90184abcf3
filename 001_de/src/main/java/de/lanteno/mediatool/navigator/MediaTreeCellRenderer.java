/*
 * Renders each navigator tree row as a label whose font, text and icon depend on the node's user
 * object: category headers, job activities, volumes or folders. Volume text is built as escaped
 * HTML, struck through when the volume is unavailable and with a grey volume id where that
 * applies. Icons come from nine static maps built at class load. iconFor picks a file kind from
 * the object's flags, then picks a map from the drill-down and busy flags read from the Navigator
 * and the availability, readable and writeable flags read from the object.
 */
package de.lanteno.mediatool.navigator;

import com.google.common.base.Strings;
import com.google.common.html.HtmlEscapers;

import de.lanteno.base.Displayable;
import de.lanteno.support.events.EventBus;
import de.lanteno.media.components.index.VolumeKind;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.icon.FileKind;
import de.lanteno.swing.icon.FileState;
import de.lanteno.swing.async.DpiScaler;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

import static de.lanteno.swing.Size.REGULAR;
import static de.lanteno.swing.IconName.TASKS;
import static de.lanteno.swing.icon.FileIconBuilder.forKind;
import static de.lanteno.swing.icon.FileKind.FOLDER;
import static de.lanteno.swing.icon.FileKind.FOLDER_OPEN;
import static de.lanteno.swing.icon.FileKind.HOME;
import static de.lanteno.swing.icon.FileKind.INTERNAL_DRIVE;
import static de.lanteno.swing.icon.FileKind.NETWORK_DEVICE;
import static de.lanteno.swing.icon.FileKind.REMOVABLE_DEVICE;
import static de.lanteno.swing.icon.FileState.BUSY;
import static de.lanteno.swing.icon.FileState.DRILLDOWN;
import static de.lanteno.swing.icon.FileState.READABLE;
import static de.lanteno.swing.icon.FileState.UNAVAILABLE;
import static de.lanteno.swing.icon.FileState.WRITEABLE;

class MediaTreeCellRenderer extends DefaultTreeCellRenderer {
/**
 * Shared by all JobKind rows; tinted white at alpha 180 of 255, so it is slightly translucent.
 */
private final static Icon taskIcon = SwingResources.getIcon(TASKS.onHoverStart(),
            REGULAR, new Color(255, 255, 255, 180));

    private final static Map<FileKind, Icon> readWriteIcons;
    private final static Map<FileKind, Icon> drilldownReadWriteIcons;
    private final static Map<FileKind, Icon> readableIcons;
    private final static Map<FileKind, Icon> drilldownReadableIcons;
    private final static Map<FileKind, Icon> busyIcons;
    private final static Map<FileKind, Icon> plainIcons;
    private final static Map<FileKind, Icon> drilldownIcons;
    private final static Map<FileKind, Icon> unavailableIcons;
    private final static Map<FileKind, Icon> drilldownUnavailableIcons;

    static {
          // Built once at class load; each map's name tells which FileState overlays its icons
          // carry, and plainIcons carries none.
          readWriteIcons = buildIconMap(READABLE, WRITEABLE);
          drilldownReadWriteIcons = buildIconMap(DRILLDOWN, READABLE, WRITEABLE);
          readableIcons = buildIconMap(READABLE);
          drilldownReadableIcons = buildIconMap(DRILLDOWN, READABLE);
          busyIcons = buildIconMap(BUSY);
          plainIcons = buildIconMap();
          drilldownIcons = buildIconMap(DRILLDOWN);
          unavailableIcons = buildIconMap(UNAVAILABLE);
          drilldownUnavailableIcons = buildIconMap(DRILLDOWN, UNAVAILABLE);
    }

    /**
     * Applies the same state overlays to each of the six kinds; called with no states it yields
     * the plain icons.
     */
    private static Map<FileKind, Icon> buildIconMap(FileState... states) {
        Map<FileKind, Icon> icons = new HashMap<>();
        icons.put(FOLDER, forKind(FOLDER).withStates(states).build());
        icons.put(FOLDER_OPEN, forKind(FOLDER_OPEN).withStates(states).build());
        icons.put(HOME, forKind(HOME).withStates(states).build());
        icons.put(INTERNAL_DRIVE, forKind(INTERNAL_DRIVE).withStates(states).build());
        icons.put(REMOVABLE_DEVICE, forKind(REMOVABLE_DEVICE).withStates(states).build());
        icons.put(NETWORK_DEVICE, forKind(NETWORK_DEVICE).withStates(states).build());
        return icons;
    }

    private Color inactiveColor = UIManager.getColor("textInactiveText");
    /**
     * Drops the first two hex digits (the alpha byte) of the ARGB value so the colour fits an HTML
     * font tag; e.g. an opaque ff808080 becomes 808080.
     */
    private String inactiveHex = Integer.toHexString(inactiveColor.getRGB()).substring(2);
    private Color textColor = UIManager.getColor("text");
    /**
     * Consulted for every row in iconFor to get the drill-down and busy flags.
     */
    private Navigator pathStates;

    public MediaTreeCellRenderer(Navigator pathStates, EventBus events) {
        this.pathStates = pathStates;

        setVerticalTextPosition(CENTER);
        setVerticalAlignment(CENTER);
        setIconTextGap(DpiScaler.scale(4));
        setTextNonSelectionColor(textColor);
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // The superclass call resets the reused label for this row, including its foreground and
        // enabled state, before the overrides below apply. Without it, the disabled look of one
        // unavailable volume would carry over to the rows painted after it.
        super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);

        // Every node in these trees must be a DefaultMutableTreeNode, otherwise this cast throws
        // ClassCastException.
        Object userObject = ((DefaultMutableTreeNode) value).getUserObject();

        setFont(fontFor(tree, userObject, selected, expanded, leaf, row, hasFocus));
        setText(labelFor(tree, userObject, selected, expanded, leaf, row, hasFocus));
        setIcon(iconFor(tree, userObject, selected, expanded, leaf, row, hasFocus));

        if (userObject instanceof ViewVolume) {
            ViewVolume info = (ViewVolume) userObject;
            if (!info.isAvailable()) {
                setForeground(inactiveColor);
                setEnabled(false);
                // Setting the disabled icon to the chosen icon keeps the state overlay visible
                // instead of letting the label derive a greyed copy.
                setDisabledIcon(getIcon());
            }
        }
        return this;
    }

    /**
     * Checks user object types in order. Category and activity labels are resource texts keyed by
     * the enum constant name, e.g. Navigator.Categories. followed by the name; unrecognised
     * objects get <unknown>.
     */
    public String labelFor(JTree tree, Object userObject, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        if (userObject instanceof PanelType) {
            return Resources.getText("Navigator.Categories." + ((PanelType) userObject).name());
        } else if (userObject instanceof JobKind) {
            return Resources.getText("Navigator.Activities." + ((JobKind) userObject).name());
        } else if (userObject instanceof ViewVolume) {
            ViewVolume entry = (ViewVolume) userObject;
            // A connected volume shows its entry path, a disconnected one its name; null or empty
            // text returns plain <unknown>.
            String toShow = entry.isAvailable() ? entry.getEntryPath() : entry.getName();

            if (Strings.isNullOrEmpty(toShow)) {
                return "<unknown>";
            }

            // names are shown as HTML, so markup in them must not be interpreted
            String entryText = HtmlEscapers.htmlEscaper().escape(toShow);
            if (!entry.isAvailable()) {
                entryText = "<s>" + entryText + "</s>";
            }

            // append volumeid
            if (entry.getProvider().getGroup() == VolumeKind.WORKSPACE) {
                // Reached only for workspace volumes, whose id is appended escaped and in the
                // inactive colour. E.g. entry Photos with id A1 and inactiveHex 808080 gives
                // <html>Photos <font color="#808080">[A1]</font></html>.
                String volumeId = entry.getVolumeId();
                if (volumeId != null) {
                    entryText = entryText + " <font color=\"#" + inactiveHex + "\">[" + HtmlEscapers.htmlEscaper().escape(volumeId) + "]</font>";
                }
            }

            entryText = "<html>" + entryText + "</html>";
            return entryText;

        } else if (userObject instanceof ViewFolder) {
            return ((ViewFolder) userObject).getEntryPath();
        } else if (userObject instanceof Displayable) {
            return ((Displayable) userObject).getDisplayName();
        }

        return "<unknown>";
    }

    public Font fontFor(JTree tree, Object userObject, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        if (userObject instanceof PanelType) {
            return ThemeConstants.FONT_BOLD_SMALL;
        }

        return ThemeConstants.FONT_REGULAR;
    }

    public Icon iconFor(JTree tree, Object userObject, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        if (userObject instanceof PanelType) {
            // Category headers get no icon and job activity rows share taskIcon; both return
            // before the row path is looked up.
            return null;
        } else if (userObject instanceof JobKind) {
            return taskIcon;
        }

        FileKind targetKind = null;
        TreePath path = tree.getPathForRow(row);

        // Drill-down comes from pathStates.isExpanded and the busy flag from
        // pathStates.isVisibleNode for this row's path, independent of the tree's own expanded
        // argument.
        boolean isDrilldown = pathStates.isExpanded(path);
        boolean isBusy = pathStates.isVisibleNode(path);

        // These defaults apply to folders. An object that is neither a volume nor a folder leaves
        // targetKind null and gets no icon.
        boolean isAvailable = true;
        boolean isWriteable = false;
        boolean isReadable = false;

        if (userObject instanceof ViewVolume) {
            ViewVolume info = (ViewVolume) userObject;

            // The first matching flag wins: mounted, then unavailable, locked, read-only,
            // removable. E.g. a mounted read-only volume gets HOME, and only an otherwise plain
            // volume follows the expanded state.
            if (info.isMounted()) {
                targetKind = HOME;
            } else if (!info.isAvailable()) {
                targetKind = FOLDER;
            } else if (info.isLocked()) {
                targetKind = INTERNAL_DRIVE;
            } else if (info.isReadOnly()) {
                targetKind = NETWORK_DEVICE;
            } else if (info.isRemovable()) {
                targetKind = REMOVABLE_DEVICE;
            } else {
                targetKind = expanded ? FOLDER_OPEN : FOLDER;
            }

            isAvailable = info.isAvailable();
            // A volume counts as writeable only if it is a directory and not read-only; the
            // readable flag is taken from isHidden.
            isWriteable = info.isDirectory() && !info.isReadOnly();
            isReadable = info.isHidden();
        } else if (userObject instanceof ViewFolder) {
            targetKind = expanded ? FOLDER_OPEN : FOLDER;
            ViewFolder folder = (ViewFolder) userObject;
            // Folders stay available; writeable follows isDirectory and readable follows isHidden.
            isWriteable = folder.isDirectory();
            isReadable = folder.isHidden();
        }

        if (targetKind != null) {
            // Priority in both branches is unavailable, then busy, then the readable and writeable
            // flags; busy rows use busyIcons whether drilled down or not.
            if (isDrilldown) {
                if (!isAvailable) {
                    return drilldownUnavailableIcons.get(targetKind);
                } else if (isBusy) {
                    return busyIcons.get(targetKind);
                } else if (!isReadable && !isWriteable) {
                    return drilldownIcons.get(targetKind);
                } else if (isReadable && !isWriteable) {
                    // A readable but not writeable internal drive shows the read-write icon. E.g.
                    // a drilled-down locked volume that reports hidden and is not writeable gets
                    // drilldownReadWriteIcons.
                    if (targetKind == FileKind.INTERNAL_DRIVE) {
                        return drilldownReadWriteIcons.get(targetKind);
                    }
                    return drilldownReadableIcons.get(targetKind);
                } else {
                    return drilldownReadWriteIcons.get(targetKind);
                }
            } else {
                if (!isAvailable) {
                    return unavailableIcons.get(targetKind);
                } else if (isBusy) {
                    return busyIcons.get(targetKind);
                } else if (!isReadable && !isWriteable) {
                    return plainIcons.get(targetKind);
                } else if (isReadable && !isWriteable) {
                    if (targetKind == FileKind.INTERNAL_DRIVE) {
                        return readWriteIcons.get(targetKind);
                    }
                    return readableIcons.get(targetKind);
                } else {
                    return readWriteIcons.get(targetKind);
                }
            }
        }

        return null;
    }
}
