/*
 * A MouseEvent that carries two extra points besides the usual event position, each kept as
 * separate x and y ints. The Point getters build a new Point on every call, so callers may change
 * the returned object without touching the event.
 */
package de.lanteno.media.player.osx;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;

public class DualPointMouseEvent extends MouseEvent {

    private final int firstX;
    private final int firstY;
    private final int secondX;
    private final int secondY;

    /**
     * The first and second coordinates are stored exactly as given, with no check against x, y or
     * the source component's bounds.
     */
    public DualPointMouseEvent(Component source, int id, long when, int modifiers, int x, int y, int xAbs, int yAbs, int firstX, int firstY, int secondX, int secondY, int clickCount, boolean popupTrigger, int button) {
        super(source, id, when, modifiers, x, y, xAbs, yAbs, clickCount, popupTrigger, button);
        this.firstX = firstX;
        this.firstY = firstY;
        this.secondX = secondX;
        this.secondY = secondY;
    }

    public int getFirstX() {
        return firstX;
    }

    public int getFirstY() {
        return firstY;
    }

    public int getSecondX() {
        return secondX;
    }

    public int getSecondY() {
        return secondY;
    }

    public Point getFirstPoint() {
        return new Point(firstX, firstY);
    }

    public Point getSecondPoint() {
        return new Point(secondX, secondY);
    }
}
