package de.lanteno.mediatool;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.files.Content;

import java.awt.Window;

/**
 * Entry point for showing a piece of content in a player dialog.
 */
public interface PlayerDialogLauncher {

  /**
   * Opens and shows (if not yet visible) a player dialog.
   */
  public void open(Window window, Content content, SwingApplication application, PlaybackWindowState state);

  public boolean canOpen(Content content);

}
