/*
 * Re-dispatches mouse events from one source to a target component as new MouseEvents. Each new
 * event keeps the position, click count and popup-trigger flag, but gets a fresh timestamp, a
 * reduced modifier set and a button limited to the first three. Incoming clicks are not forwarded.
 * Instead, a MOUSE_CLICKED is synthesized after each forwarded release that followed a press,
 * which the pressed flag tracks. One instance handles both listener interfaces, so it can be
 * registered for button and motion events.
 */
package de.lanteno.uicatalog;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MouseEventForwarder implements MouseListener, MouseMotionListener {

    private static final Logger logger = LoggerFactory.getLogger(MouseEventForwarder.class);

    private final Component component;
    /**
     * Set before a press is forwarded and cleared only after the release is forwarded, so
     * forwarding the release sees it true and emits the click.
     */
    private boolean pressed;

    public MouseEventForwarder(Component component) {
        this.component = component;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // A MOUSE_CLICKED id falls to the default case in forwardEvent, so the original click is
        // logged and dropped; the click is produced from the release instead.
        forwardEvent(e);
    }

    @Override
    public void mousePressed(MouseEvent e) {
        pressed = true;
        forwardEvent(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        forwardEvent(e);
        pressed = false;
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        forwardEvent(e);
    }

    @Override
    public void mouseExited(MouseEvent e) {
        forwardEvent(e);
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        forwardEvent(e);
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        forwardEvent(e);
    }

    private void forwardEvent(MouseEvent e) {
        // Zero stays for any id not listed, which is how unsupported ids such as MOUSE_CLICKED are
        // detected; this works because the MouseEvent id constants are nonzero.
        int mappedId = 0;
        switch(e.getID()) {
            case MouseEvent.MOUSE_PRESSED:
                mappedId = MouseEvent.MOUSE_PRESSED;
                break;
            case MouseEvent.MOUSE_RELEASED:
                mappedId = MouseEvent.MOUSE_RELEASED;
                break;
            case MouseEvent.MOUSE_MOVED:
                mappedId = MouseEvent.MOUSE_MOVED;
                break;
            case MouseEvent.MOUSE_ENTERED:
                mappedId = MouseEvent.MOUSE_ENTERED;
                break;
            case MouseEvent.MOUSE_EXITED:
                mappedId = MouseEvent.MOUSE_EXITED;
                break;
            case MouseEvent.MOUSE_DRAGGED:
                mappedId = MouseEvent.MOUSE_DRAGGED;
                break;
            default:
                break;
        }
        if(mappedId == 0) {
            logger.warn("Event id {} not supported", e.getID());
            return;
        }

        // Only the five keyboard modifier masks are copied; mouse-button down masks in the source
        // are not carried over.
        int dispatchModifiers = 0;
        int modifiers = e.getModifiersEx();
        if ((modifiers & InputEvent.SHIFT_DOWN_MASK) > 0) {
            dispatchModifiers |= InputEvent.SHIFT_DOWN_MASK;
        }
        if ((modifiers & InputEvent.ALT_DOWN_MASK) > 0) {
            dispatchModifiers |= InputEvent.ALT_DOWN_MASK;
        }
        if ((modifiers & InputEvent.CTRL_DOWN_MASK) > 0) {
            dispatchModifiers |= InputEvent.CTRL_DOWN_MASK;
        }
        if ((modifiers & InputEvent.META_DOWN_MASK) > 0) {
            dispatchModifiers |= InputEvent.META_DOWN_MASK;
        }
        if ((modifiers & InputEvent.ALT_GRAPH_DOWN_MASK) > 0) {
            dispatchModifiers |= InputEvent.ALT_GRAPH_DOWN_MASK;
        }
        // Coordinates are copied as they are, without conversion to the target's coordinate space.
        int x = e.getX();
        int y = e.getY();
        int clickCount = e.getClickCount();
        int mappedButton;
        switch (e.getButton()) {
            case MouseEvent.BUTTON1:
                mappedButton = MouseEvent.BUTTON1;
                break;
            case MouseEvent.BUTTON2:
                mappedButton = MouseEvent.BUTTON2;
                break;
            case MouseEvent.BUTTON3:
                mappedButton = MouseEvent.BUTTON3;
                break;
            // Any other button maps to NOBUTTON, and so does NOBUTTON itself, as on motion events.
            default:
                mappedButton = MouseEvent.NOBUTTON;
        }
        boolean popupTrigger = e.isPopupTrigger();
        if(popupTrigger) {
            logger.warn("Popup triggered by button {} and type {}", mappedButton, mappedId);
        }

        // The source becomes the target component, and the timestamp is the dispatch time rather
        // than the original event's.
        MouseEvent dispatchEvent = new MouseEvent(component, mappedId, System.currentTimeMillis(), dispatchModifiers, x, y, clickCount, popupTrigger, mappedButton);
        component.dispatchEvent(dispatchEvent);

        // generate click event
        if(mappedId == MouseEvent.MOUSE_RELEASED && pressed) {
            // The click reuses the release's modifiers, position, click count and button.
            MouseEvent clickEvent = new MouseEvent(component, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), dispatchModifiers, x, y, clickCount, popupTrigger, mappedButton);
            component.dispatchEvent(clickEvent);
        }

    }
}
