/*
 * A MouseWheelEvent that carries two extra points besides the usual event position, each kept as
 * separate x and y ints next to the wheel scroll data. The Point getters build a new Point on
 * every call, so changing a returned Point never alters the event.
 */
package de.lanteno.media.player.osx;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseWheelEvent;

public class DualPointMouseWheelEvent extends MouseWheelEvent {

    private final int firstX;
    private final int firstY;
    private final int secondX;
    private final int secondY;

    public DualPointMouseWheelEvent(Component source, int id, long when, int modifiers, int x, int y, int xAbs, int yAbs, int firstX, int firstY, int secondX, int secondY, int clickCount, boolean popupTrigger, int scrollType, int scrollAmount, int wheelRotation) {
        super(source, id, when, modifiers, x, y, xAbs, yAbs, clickCount, popupTrigger, scrollType, scrollAmount, wheelRotation);
        // The assignment order has no effect, because each coordinate goes to its own final field.
        this.secondX = secondX;
        this.firstX = firstX;
        this.firstY = firstY;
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
