/*
 * Kinds of location or file, each mapped by StatusIconBuilder to a base icon.
 */
package de.lanteno.swing.f;

public enum LocationType {
    AUDIO,
    DROPBOX,
    FOLDER, FOLDER_OPEN,
    HOME,
    IMAGE,
    INTERNAL_DRIVE,
    JELLYFISH,
    LUCIDLINK,
    NETWORK_DEVICE,
    POSTLAB_DRIVE,
    REMOVABLE_DEVICE,
    TEXT,
    VIDEO
}
