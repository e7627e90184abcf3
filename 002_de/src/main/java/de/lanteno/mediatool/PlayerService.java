package de.lanteno.mediatool;

import de.lanteno.files.FileHandle;
import de.lanteno.swing2.BaseSwingApplication;

import java.awt.Window;

/**
 * Opens media files in a player window attached to an owner window.
 */
public interface PlayerService {

    void open(Window owner, FileHandle file, BaseSwingApplication application, PlaybackState state);
    boolean canOpen(FileHandle file);

}
