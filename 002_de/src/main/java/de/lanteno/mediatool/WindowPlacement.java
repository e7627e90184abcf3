/*
 * Mutable holder for where a window should appear: whether a new window is wanted, plus an
 * optional location and size that stay null until set. PlayerDialogWorker applies only the
 * non-null values to the player dialog.
 */
package de.lanteno.mediatool;

import java.awt.Dimension;
import java.awt.Point;

public class WindowPlacement {

    private boolean newWindow;
    private Point location;
    private Dimension size;

    public boolean isNewWindow() {
        return newWindow;
    }

    public void setNewWindow(boolean newWindow) {
        this.newWindow = newWindow;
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
