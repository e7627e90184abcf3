/*
 * Kinds of entries; FileIconBuilder maps each kind to a main icon.
 */
package de.lanteno.swing.icon;

public enum FileKind {
    HOME,
    INTERNAL_DRIVE,
    REMOVABLE_DEVICE,
    NETWORK_DEVICE,

    FOLDER,
    FOLDER_OPEN,
    VIDEO,
    AUDIO,
    IMAGE,
    TEXT,
}
