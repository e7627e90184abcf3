package de.lanteno.swing.icon;

/**
 * Kind of location a {@link LocationIcon} is drawn for.
 */
public enum LocationType {
    /**
     * Types not listed in LocationIcon's switch, including FOLDER, get the plain folder icon.
     */
    HOME, INTERNAL_DRIVE, REMOVABLE_DEVICE, NETWORK_DEVICE, FOLDER, FOLDER_OPEN
}
