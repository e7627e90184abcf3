/*
 * Builds a location icon from a LocationType plus access flags and optional colors: set options
 * through the chained setters, then call build. build first derives a status overlay and its color
 * from the flags. It then picks the base icon and its color from the type, using the overlay-ready
 * variant when an overlay exists, and finally asks SwingResources for a plain or combined icon.
 * setFlags must be called before build, since build reads the flag set with no null check.
 * Override colors are applied last and win over both computed colors.
 */
package de.lanteno.swing.f;

import com.google.common.collect.Sets;

import de.lanteno.swing.IconName;
import de.lanteno.swing.IconSize;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.Theme;

import java.awt.Color;
import java.util.Arrays;
import java.util.Set;

import javax.swing.Icon;

public class StatusIconBuilder {

    /**
     * White at alpha 180 of 255, the base color for every type except the two folder types.
     */
    private static Color defaultColor = new Color(255, 255, 255, 180);

    private final LocationType type;

    /**
     * Replaced as a whole on each setFlags call; duplicate flags collapse into one entry.
     */
    private Set<AccessFlag> flags;
    private Color colorOverride;
    private Color labelColor;
    private Color fallbackColor;

    private IconSize iconSize;

    public static StatusIconBuilder create(LocationType type) {
        return new StatusIconBuilder(type);
    }

    public StatusIconBuilder(LocationType type) {
        this.type = type;
    }

    public StatusIconBuilder setFlags(AccessFlag... flags) {
        // An empty call gives an empty set, which build treats as neither readable nor writeable
        // and marks with STATUS_NO in RED_68.
        this.flags = Sets.immutableEnumSet(Arrays.asList(flags));
        return this;
    }

    public StatusIconBuilder setColorOverride(Color colorOverride) {
        this.colorOverride = colorOverride;
        return this;
    }

    public StatusIconBuilder setLabelColor(Color labelColor) {
        this.labelColor = labelColor;
        return this;
    }

    public StatusIconBuilder setFallbackColor(Color fallbackColor) {
        this.fallbackColor = fallbackColor;
        return this;
    }

    public StatusIconBuilder setIconSize(IconSize iconSize) {
        this.iconSize = iconSize;
        return this;
    }

    public Icon build() {

        // Stored back into the field, so a second build on the same builder also uses REGULAR.
        if (iconSize == null) {
            iconSize = IconSize.REGULAR;
        }

        // pick the status overlay and its color from the access flags
        IconName statusIcon = null;
        Color statusColor = null;
        // The first matching branch wins, so UNAVAILABLE beats BUSY, and both beat the access
        // checks. With DRILLDOWN, {READABLE} gives the down arrow in OVERLAY_127_B, while
        // {WRITEABLE} or {READABLE, WRITEABLE} give it in ORANGE. Without DRILLDOWN, {READABLE,
        // WRITEABLE} and {WRITEABLE} alone match no setting branch and get no overlay, and
        // {READABLE} alone gets the lock.
        if (flags.contains(AccessFlag.UNAVAILABLE)) {
            statusIcon = null;
            statusColor = null;
        } else if (flags.contains(AccessFlag.BUSY)) {
            statusIcon = IconName.STATUS_LIGHT;
            statusColor = Theme.RED;
        } else if (!flags.contains(AccessFlag.READABLE) && !flags.contains(AccessFlag.WRITEABLE)) {
            statusIcon = IconName.STATUS_NO;
            statusColor = Theme.RED_68;
        } else if (flags.contains(AccessFlag.DRILLDOWN)) {
            statusIcon = IconName.STATUS_ARROW_DOWN;
            if (!flags.contains(AccessFlag.READABLE)) {
                statusColor = Theme.ORANGE;
            } else if (!flags.contains(AccessFlag.WRITEABLE)) {
                statusColor = Theme.OVERLAY_127_B;
            } else {
                statusColor = Theme.ORANGE;
            }
        } else if (!flags.contains(AccessFlag.READABLE)) {
            statusIcon = null;
            statusColor = null;
        } else if (!flags.contains(AccessFlag.WRITEABLE)) {
            statusIcon = IconName.STATUS_LOCK;
            statusColor = Theme.OVERLAY_127_B;
        }

        // Replaces the computed status color whenever it is set, not only when no color was chosen
        // above.
        if (fallbackColor != null) {
            statusColor = fallbackColor;
        }

        // Applied after the fallback, so colorOverride wins for the overlay; it is applied to the
        // base icon color further down as well.
        if (colorOverride != null) {
            statusColor = colorOverride;
        }

        IconName icon;
        Color iconColor;
        // Chooses both the base icon variant and which SwingResources call builds the result.
        boolean hasStatus = statusIcon != null;

        // AUDIO, IMAGE, TEXT and VIDEO use the same icon whether or not there is an overlay, and
        // only the folder types use CYAN_BRIGHT. A null type throws NullPointerException here.
        switch (type) {
            case AUDIO:
                icon = IconName.AUDIO;
                iconColor = defaultColor;
                break;
            case DROPBOX:
                icon = hasStatus ? IconName.DROPBOX_STATUS : IconName.DROPBOX;
                iconColor = defaultColor;
                break;
            case FOLDER:
                icon = hasStatus ? IconName.FOLDER_STATUS : IconName.FOLDER;
                iconColor = Theme.CYAN_BRIGHT;
                break;
            case FOLDER_OPEN:
                icon = hasStatus ? IconName.FOLDER_OPEN_STATUS : IconName.FOLDER_OPEN;
                iconColor = Theme.CYAN_BRIGHT;
                break;
            case HOME:
                icon = hasStatus ? IconName.HOME_STATUS : IconName.HOME;
                iconColor = defaultColor;
                break;
            case IMAGE:
                icon = IconName.IMAGE;
                iconColor = defaultColor;
                break;
            case INTERNAL_DRIVE:
                icon = hasStatus ? IconName.HARDDRIVE_STATUS : IconName.HARDDRIVE;
                iconColor = defaultColor;
                break;
            case JELLYFISH:
                icon = hasStatus ? IconName.JELLYFISH_STATUS : IconName.JELLYFISH;
                iconColor = defaultColor;
                break;
            case LUCIDLINK:
                icon = hasStatus ? IconName.LUCIDLINK_STATUS : IconName.LUCIDLINK;
                iconColor = defaultColor;
                break;
            case NETWORK_DEVICE:
                icon = hasStatus ? IconName.NETWORK_DRIVE_STATUS : IconName.NETWORK_DRIVE;
                iconColor = defaultColor;
                break;
            case POSTLAB_DRIVE:
                icon = hasStatus ? IconName.POSTLAB_DRIVE_STATUS : IconName.POSTLAB_DRIVE;
                iconColor = defaultColor;
                break;
            case REMOVABLE_DEVICE:
                icon = hasStatus ? IconName.DRIVE_STATUS : IconName.DRIVE;
                iconColor = defaultColor;
                break;
            case TEXT:
                icon = IconName.FILE_TEXT;
                iconColor = defaultColor;
                break;
            case VIDEO:
                icon = IconName.VIDEO;
                iconColor = defaultColor;
                break;
            // Every current LocationType constant has its own case, so this branch is not reached
            // for any of them; without it, icon and iconColor would not be definitely assigned for
            // the compiler.
            default:
                icon = hasStatus ? IconName.FOLDER_STATUS : IconName.FOLDER;
                iconColor = Theme.CYAN_BRIGHT;
                break;
        }

        // The base icon color is settled in rising priority: type color, then the UNAVAILABLE
        // grey, then labelColor, then colorOverride.
        if (flags.contains(AccessFlag.UNAVAILABLE)) {
            iconColor = Theme.OVERLAY_127;
        }

        if (labelColor != null) {
            iconColor = labelColor;
        }

        if (colorOverride != null) {
            iconColor = colorOverride;
        }


        // Only a present overlay needs the combined icon with its own path and color.
        if (hasStatus) {

            return SwingResources
                    .getIconWithStatus(icon.getResourcePath(), iconSize, iconColor, statusIcon.getResourcePath(), statusColor);
        } else {
            return SwingResources.getIcon(icon.getResourcePath(), iconSize, iconColor);
        }
    }

}
