/*
 * Makes a word-wrapping text area act like a read-only, transparent label. It cannot be edited,
 * focused, dragged from or dropped on, and it ignores mouse input.
 */
package de.lanteno.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;

import javax.swing.JTextArea;
import javax.swing.UIManager;

public class LabelTextArea extends JTextArea {
    public LabelTextArea() {
        super();

        setEditable(false);
        // A null cursor shows the parent's cursor instead of the text cursor.
        setCursor(null);
        setFocusable(false);
        setWrapStyleWord(true);
        setLineWrap(true);
        setOpaque(false);

        setDragEnabled(false);
        setDropTarget(null);

        // mask over the lower 24 event bits
        disableEvents(16777215L);

        // Removing the mouse listeners the look and feel installed stops text selection by mouse.
        for (MouseListener l : getMouseListeners()) {
            removeMouseListener(l);
        }
        for (MouseMotionListener l : getMouseMotionListeners()) {
            removeMouseMotionListener(l);
        }
        for (MouseWheelListener l : getMouseWheelListeners()) {
            removeMouseWheelListener(l);
        }

        // A zero minimum size lets layouts shrink it freely; line wrapping reflows the text.
        setMinimumSize(new Dimension(0, 0));
    }

    /**
     * Transparent mode uses a fully transparent colour; opaque mode uses the look and feel's label
     * background.
     */
    @Override
    public void setOpaque(boolean isOpaque) {
        if (isOpaque) {
            setBackground(UIManager.getColor("Label.background"));
        } else {
            setBackground(new Color(0, true));
        }
        super.setOpaque(isOpaque);
    }
}
