package de.lanteno.swing;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.util.EventObject;

import javax.swing.JPopupMenu;

/**
 * Finds the window an event happened in, for use as the owner of dialogs the event opens. An event
 * from a popup menu item belongs to the window of the component that opened the popup.
 */
public final class EventWindows {

    private EventWindows() {
    }

    /**
     * @return the window of the event's source component, the focused window when the source is no
     *         component or has no window
     */
    public static Window windowOf(EventObject event) {
        Object source = event == null ? null : event.getSource();
        Component c = source instanceof Component ? (Component) source : null;
        while (c != null) {
            if (c instanceof Window) {
                return (Window) c;
            }
            c = c instanceof JPopupMenu ? ((JPopupMenu) c).getInvoker() : c.getParent();
        }
        return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    }

    public static Window getWindow(EventObject event) {
        return windowOf(event);
    }

    public static Window windowFor(EventObject event) {
        return windowOf(event);
    }

    public static Window fromEvent(EventObject event) {
        return windowOf(event);
    }

    public static Window of(EventObject event) {
        return windowOf(event);
    }
}
