package de.lanteno.mediatool;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.content.RegularFile;

import java.awt.Window;

/**
 * Entry point for showing a piece of content in a player dialog.
 */
public interface PlayerLauncher {

  /**
   * Opens and shows (if not yet visible) a player dialog.
   */
  public void openSettingsDialog(Window window, RegularFile content, SwingApplication application, PlaybackWindowState state);

  public boolean canOpen(RegularFile content);

}
