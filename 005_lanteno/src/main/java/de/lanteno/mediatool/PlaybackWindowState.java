/*
 * Adds a fullscreen flag and a playback position to the saved window state. The position starts at
 * NO_POSITION, stored as the long -1, which PlayerDialogManager reads as no seek.
 */
package de.lanteno.mediatool;

public class PlaybackWindowState extends WindowState {

  public static final double NO_POSITION = -1d;

  private boolean fullscreen;

  private long position = (long)NO_POSITION;

  public boolean isFullscreen() {
    return fullscreen;
  }

  public void setFullscreen(boolean fullscreen) {
    this.fullscreen = fullscreen;
  }

  /**
   * Playback position, or {@link #NO_POSITION} if none is set.
   */
  public long getPosition() {
    return position;
  }

  public void setPosition(long position) {
    this.position = position;
  }
}
