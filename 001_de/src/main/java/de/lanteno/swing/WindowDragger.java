/*
 * Holds the state of window drags on one component and wires them up. The constructor registers a
 * press listener and a motion listener on the component, and both share this object's fields. A
 * press fills the offset and bounds fields and motion events read them, so those mutable fields
 * only hold usable values after a press.
 */
package de.lanteno.swing;

import java.awt.Component;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;

public class WindowDragger {

    final Window w;
    final Component c;
    final boolean constrainToScreen;
    /**
     * Distance kept from each screen edge when constrainToScreen is true, and ignored otherwise.
     */
    final Insets dragInset;

    /**
     * Cursor position relative to the window's top-left corner, set on each press.
     */
    int dragOffsetX;
    int dragOffsetY;
    /**
     * Snapshot taken at press time; a window resized during a drag is still clamped with the old
     * size.
     */
    Rectangle windowBounds;
    Rectangle screenBounds;

    public WindowDragger(Window windowToMove, Component componentWithDragEvents, boolean constrainToScreen, Insets dragInset) {
        this.w = windowToMove;
        this.c = componentWithDragEvents;
        this.constrainToScreen = constrainToScreen;
        this.dragInset = dragInset;
        // Registering here means that creating the object is enough, and callers need not keep a
        // reference.
        this.c.addMouseListener(createPressListener());
        this.c.addMouseMotionListener(createMotionListener());
    }

    public WindowDragger(Window windowToMove, Component componentWithDragEvents, boolean constrainToScreen, int dragInset) {
        this(windowToMove, componentWithDragEvents, constrainToScreen, new Insets(dragInset, dragInset, dragInset, dragInset));
    }

    public WindowDragger(Window windowToMove, Component componentWithDragEvents) {
        // Unconstrained, with zero insets.
        this(windowToMove, componentWithDragEvents, false, 0);
    }

    private MouseListener createPressListener() {
        return new WindowDragPressListener(this);
    }

    private MouseMotionAdapter createMotionListener() {
        return new WindowDragMotionListener(this);
    }

}
