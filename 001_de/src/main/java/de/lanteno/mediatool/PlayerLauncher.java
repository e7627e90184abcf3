package de.lanteno.mediatool;

import de.lanteno.content.RegularFile;
import de.lanteno.swing2.SwingApplication;

import java.awt.Window;

/**
 * The player service that the services module binds and hands to the playback controller, the player
 * controls, the browser panels and the open-with task factory: it opens a file in a player window.
 */
public interface PlayerLauncher {

    /**
     * Shows the file in a player window placed and started as the state says. A window that shows the
     * file already comes to the front, unless the state is locked: then a second one opens.
     */
    void openSettingsDialog(Window parent, RegularFile file, SwingApplication application, PlaybackWindowState state);
}
