/*
 * Holds a window's lock flag, location and size. Location and size stay null until set, which
 * PlayerDialogManager treats as keeping the dialog's default placement.
 */
package de.lanteno.mediatool;

import java.awt.Dimension;
import java.awt.Point;

public class WindowState {

  private boolean locked;
  private Point location;
  private Dimension size;

  public boolean isLocked() {
    return locked;
  }

  public void setLocked(boolean locked) {
    this.locked = locked;
  }

  public Point getLocation() {
    return location;
  }

  public void setLocation(Point location) {
    this.location = location;
  }

  public Dimension getSize() {
    return size;
  }

  public void setSize(Dimension size) {
    this.size = size;
  }
}
