/*
 * Chooses a main icon and an optional status badge from a FileKind and a set of FileState values,
 * picks their colors, and asks SwingResources for the Icon. withStates must be called before
 * build, because states starts null and build reads it. Each color is resolved in three layers: a
 * value derived from kind and states, then the explicit color, then overrideColor, which wins for
 * both icon and badge.
 */
package de.lanteno.swing.icon;

import com.google.common.collect.Sets;

import de.lanteno.swing.IconName;
import de.lanteno.swing.Size;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.ThemeConstants;

import java.awt.Color;
import java.util.Arrays;
import java.util.Set;

import javax.swing.Icon;

public class FileIconBuilder {
    /**
     * White at alpha 180 of 255, used as the main icon color for every kind except the two folder
     * kinds.
     */
    private static Color OVERLAY_COLOR = new Color(255, 255, 255, 180);

    public static FileIconBuilder forKind(FileKind kind) {
        return new FileIconBuilder(kind);
    }

    private final FileKind kind;
    private Set<FileState> states;
    private Color overrideColor;
    private Color iconColor;
    private Color statusColor;
    private Size style;

    public FileIconBuilder(FileKind kind) {
        this.kind = kind;
    }

    public FileIconBuilder withStates(FileState... states) {
        // Duplicate states collapse into one entry of an immutable enum set.
        this.states = Sets.immutableEnumSet(Arrays.asList(states));
        return this;
    }

    public FileIconBuilder withOverrideColor(Color overrideColor) {
        this.overrideColor = overrideColor;
        return this;
    }

    public FileIconBuilder withIconColor(Color iconColor) {
        this.iconColor = iconColor;
        return this;
    }

    public FileIconBuilder withStatusColor(Color statusColor) {
        this.statusColor = statusColor;
        return this;
    }

    public FileIconBuilder withStyle(Size style) {
        this.style = style;
        return this;
    }

    public Icon build() {
        // The default is written back to the field, so later builds on this builder also use
        // REGULAR.
        if (style == null) {
            // default style
            style = Size.REGULAR;
        }

        IconName status = null;
        Color statusColor = null;
        // States are checked in precedence order. UNAVAILABLE removes any badge, BUSY gives a red
        // light, then read or write access decides. With none of these, including an empty set,
        // the badge is STATUS_NO in DANGER_RED.
        if (states.contains(FileState.UNAVAILABLE)) {
            status = null;
            statusColor = null;
        } else if (states.contains(FileState.BUSY)) {
            status = IconName.STATUS_LIGHT;
            statusColor = ThemeConstants.RED;
        } else if (states.contains(FileState.READABLE) || states.contains(FileState.WRITEABLE)) {
            // With DRILLDOWN the badge is always the down arrow. It is gray only when the entry is
            // readable but not writeable, and amber otherwise.
            if (states.contains(FileState.DRILLDOWN)) {
                status = IconName.STATUS_ARROW_DOWN;
                if (!states.contains(FileState.READABLE)) {
                    statusColor = ThemeConstants.AMBER;
                } else if (!states.contains(FileState.WRITEABLE)) {
                    statusColor = ThemeConstants.GRAY_GHOST;
                } else {
                    statusColor = ThemeConstants.AMBER;
                }
            } else {
                // Without DRILLDOWN, write-only access shows no badge and read-only access shows a
                // gray lock. With both READABLE and WRITEABLE, neither branch runs, so no badge
                // appears.
                if (!states.contains(FileState.READABLE)) {
                    status = null;
                    statusColor = null;
                } else if (!states.contains(FileState.WRITEABLE)) {
                    status = IconName.STATUS_LOCK;
                    statusColor = ThemeConstants.GRAY_GHOST;
                }
            }
        } else {
            status = IconName.STATUS_NO;
            statusColor = ThemeConstants.DANGER_RED;
        }

        // These overrides apply even when status is null; the color is then never drawn.
        if (this.statusColor != null) {
            statusColor = this.statusColor;
        }
        if (overrideColor != null) {
            statusColor = overrideColor;
        }

        boolean statusAvailable = status != null;

        IconName icon;
        Color iconColor;
        // Home, drive and folder kinds switch to their _STATUS variant when a badge will be drawn.
        // Media and text kinds keep the same icon either way.
        switch (kind) {
            case VIDEO:
                icon = IconName.VIDEO;
                iconColor = OVERLAY_COLOR;
                break;
            case AUDIO:
                icon = IconName.AUDIO;
                iconColor = OVERLAY_COLOR;
                break;
            case IMAGE:
                icon = IconName.IMAGE;
                iconColor = OVERLAY_COLOR;
                break;
            case TEXT:
                icon = IconName.FILE_TEXT;
                iconColor = OVERLAY_COLOR;
                break;
            case HOME:
                icon = statusAvailable ? IconName.HOME_STATUS : IconName.HOME;
                iconColor = OVERLAY_COLOR;
                break;
            case INTERNAL_DRIVE:
                icon = statusAvailable ? IconName.HARDDRIVE_STATUS : IconName.HARDDRIVE;
                iconColor = OVERLAY_COLOR;
                break;
            case REMOVABLE_DEVICE:
                icon = statusAvailable ? IconName.DRIVE_STATUS : IconName.DRIVE;
                iconColor = OVERLAY_COLOR;
                break;
            case NETWORK_DEVICE:
                icon = statusAvailable ? IconName.NETWORK_DRIVE_STATUS : IconName.NETWORK_DRIVE;
                iconColor = OVERLAY_COLOR;
                break;
            case FOLDER_OPEN:
                icon = statusAvailable ? IconName.FOLDER_OPEN_STATUS : IconName.FOLDER_OPEN;
                iconColor = ThemeConstants.SKY_BLUE;
                break;
            case FOLDER:
            default:
                icon = statusAvailable ? IconName.FOLDER_STATUS : IconName.FOLDER;
                iconColor = ThemeConstants.SKY_BLUE;
        }

        // UNAVAILABLE grays out the main icon, but an explicit iconColor or overrideColor still
        // replaces the gray.
        if (states.contains(FileState.UNAVAILABLE)) {
            iconColor = ThemeConstants.GRAY_MUTED;
        }

        if (this.iconColor != null) {
            iconColor = this.iconColor;
        }
        if (overrideColor != null) {
            iconColor = overrideColor;
        }

        // For example, FOLDER with only READABLE gives FOLDER_STATUS in SKY_BLUE with a
        // STATUS_LOCK badge in GRAY_GHOST, drawn through getDetailedIcon. Without a badge, getIcon
        // draws the main icon alone.
        if (statusAvailable) {
            return SwingResources.getDetailedIcon(icon.onHoverStart(), style, iconColor, status.onHoverStart(), statusColor);
        } else {
            return SwingResources.getIcon(icon.onHoverStart(), style, iconColor);
        }
    }
}
