/*
 * Contract for opening a file in a player with an owner window, the application and a placement
 * and playback state, and for asking whether a file can be opened.
 */
package de.lanteno.mediatool;

import de.lanteno.content.IoSource;
import de.lanteno.swing2.SwingApplication;

import java.awt.Window;

public interface PlayerService {

    void open(Window owner, IoSource file, SwingApplication application, PlaybackState state);
    boolean canOpen(IoSource file);

}
