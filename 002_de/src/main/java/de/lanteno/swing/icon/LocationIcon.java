/*
 * Chooses an icon name and tint for a location type and, from the access flags, an optional status
 * badge with its own color, then loads the result through SwingResources. createIcon first derives
 * the badge from the flags, then picks the plain or status variant of the location icon depending
 * on whether a badge was chosen. setStates must run before createIcon, since the flag set starts
 * out null.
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

/**
 * Builds a location icon, optionally overlaid with a status icon derived from the access flags.
 */
public class LocationIcon {

    private static Color translucentWhite = new Color(255, 255, 255, 180);

    private final LocationType location;

    private Set<AccessFlag> states;

    public static LocationIcon forLocation(LocationType location) {
        return new LocationIcon(location);
    }

    public LocationIcon(final LocationType location) {
        this.location = location;
    }

    /**
     * @param states
     *            the states to set
     */
    public LocationIcon setStates(final AccessFlag... states) {
        // Stores an immutable enum set, so repeated flags collapse into one and later changes to
        // the passed array do not affect it.
        this.states = Sets.immutableEnumSet(Arrays.asList(states));
        return this;
    }

    public Icon createIcon() {
        IconName statusIcon = null;
        Color statusColor = null;
        // UNAVAILABLE wins over every other flag: no badge, and the icon is grayed further down.
        if (this.states.contains(AccessFlag.UNAVAILABLE)) {
            statusIcon = null;
            statusColor = null;
        } else if (!states.contains(AccessFlag.READABLE) && !states.contains(AccessFlag.WRITEABLE)) {
            statusIcon = IconName.STATUS_NO;
            statusColor = ThemeConstants.DANGER_RED;
        } else {
            // Drilldown shows the down-arrow badge, ghost gray when only readable and amber
            // otherwise; for example READABLE plus DRILLDOWN on HOME yields HOME_STATUS in
            // translucent white with a gray arrow.
            if (states.contains(AccessFlag.DRILLDOWN)) {
                statusIcon = IconName.STATUS_ARROW_DOWN;
                if (!states.contains(AccessFlag.READABLE)) {
                    statusColor = ThemeConstants.AMBER;
                } else if (!states.contains(AccessFlag.WRITEABLE)) {
                    statusColor = ThemeConstants.GRAY_GHOST;
                } else {
                    statusColor = ThemeConstants.AMBER;
                }
            } else {
                // Without drilldown only the read-only case gets a badge, a gray lock;
                // writeable-only and read-write show none.
                if (!states.contains(AccessFlag.READABLE)) {
                    statusIcon = null;
                    statusColor = null;
                } else if (!states.contains(AccessFlag.WRITEABLE)) {
                    statusIcon = IconName.STATUS_LOCK;
                    statusColor = ThemeConstants.GRAY_GHOST;
                } else {
                    statusIcon = null;
                    statusColor = null;
                }
            }
        }

        final boolean hasStatus = statusIcon != null;
        final IconName icon;
        final Color color;
        switch (location) {
        case HOME:
            icon = hasStatus ? IconName.HOME_STATUS : IconName.HOME;
            color = LocationIcon.translucentWhite;
            break;
        case INTERNAL_DRIVE:
            icon = hasStatus ? IconName.HARDDRIVE_STATUS : IconName.HARDDRIVE;
            color = LocationIcon.translucentWhite;
            break;
        case REMOVABLE_DEVICE:
            icon = hasStatus ? IconName.DRIVE_STATUS : IconName.DRIVE;
            color = LocationIcon.translucentWhite;
            break;
        case NETWORK_DEVICE:
            icon = hasStatus ? IconName.NETWORK_DRIVE_STATUS : IconName.NETWORK_DRIVE;
            color = LocationIcon.translucentWhite;
            break;
        case FOLDER_OPEN:
            icon = hasStatus ? IconName.FOLDER_OPEN_STATUS : IconName.FOLDER_OPEN;
            color = ThemeConstants.SKY_BLUE;
            break;
        // FOLDER and any other type fall to the default: the folder icon in sky blue.
        default:
            icon = hasStatus ? IconName.FOLDER_STATUS : IconName.FOLDER;
            color = ThemeConstants.SKY_BLUE;
        }

        // Unavailable locations override the per-type tint with muted gray.
        final Color theColor =  this.states.contains(AccessFlag.UNAVAILABLE) ? ThemeConstants.GRAY_MUTED : color;

        if (hasStatus) {
            return SwingResources.getDetailedIcon(icon.onHoverStart(), Size.REGULAR, theColor, statusIcon.onHoverStart(), statusColor);
        } else {
            return SwingResources.getIcon(icon.onHoverStart(), Size.REGULAR, theColor);
        }
    }
}
