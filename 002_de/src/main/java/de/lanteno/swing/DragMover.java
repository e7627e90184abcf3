/*
 * Makes a window draggable by one of its components: the constructor attaches a press listener and
 * a drag listener, each holding this object as owner.
 */
package de.lanteno.swing;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;

public class DragMover
{
    Window window;
    Component component;
    /**
     * Offsets are package-private so that DragPressListener can write them on each mouse press.
     */
    int dragOffsetX;
    int dragOffsetY;

    public DragMover(Window window, Component component) {
        this.window = window;
        this.component = component;
        this.component.addMouseListener(createPressListener());
        this.component.addMouseMotionListener(createDragListener());
    }

    private MouseListener createPressListener()
    {
        return new DragPressListener(this);
    }

    private MouseMotionAdapter createDragListener()
    {
        return new DragMoveListener(this);
    }
}
