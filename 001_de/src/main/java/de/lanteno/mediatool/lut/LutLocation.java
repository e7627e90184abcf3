/*
 * Describes one external LUT folder to sync: the folder node plus creative and camera subfolder
 * lists, which are handed as they are to the LUT manager. Each factory fills at most one list and
 * leaves the other empty, never null.
 */
package de.lanteno.mediatool.lut;

import de.lanteno.content.Folder;

/**
 * Location of synced external LUTs.
 */
class LutLocation {

    final Folder node;
    final String[] creativeFolders;
    final String[] cameraFolders;

    private LutLocation(Folder node, String[] creativeFolders, String[] cameraFolders) {
        this.node = node;
        this.creativeFolders = creativeFolders;
        this.cameraFolders = cameraFolders;
    }

    /**
     * Both lists empty, as used for the Premiere Pro and Final Cut Pro folders.
     */
    static LutLocation of(Folder node) {
        return new LutLocation(node, new String[0], new String[0]);
    }
    
    static LutLocation withCameraFolders(Folder node, String... folders) {
        return new LutLocation(node, new String[0], folders);
    }

    static LutLocation withCreativeFolders(Folder node, String... folders) {
        return new LutLocation(node, folders, new String[0]);
    }
}
