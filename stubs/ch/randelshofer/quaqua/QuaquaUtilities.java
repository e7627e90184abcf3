/*
 * Stand-in for ch.randelshofer.quaqua.QuaquaUtilities, a look-and-feel library no package
 * registry serves. Only the members the program calls.
 */
package ch.randelshofer.quaqua;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Window;

import javax.swing.SwingUtilities;

public class QuaquaUtilities {

    private QuaquaUtilities() {
    }

    /** @return whether the component or one of its children has the keyboard focus */
    public static boolean isFocused(Component c) {
        Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        return owner != null && (owner == c || SwingUtilities.isDescendingFrom(owner, c));
    }

    /** @return whether the component's window is the active window */
    public static boolean isOnActiveWindow(Component c) {
        return isOnActiveWindow(c, false);
    }

    /**
     * @param includeOwned also count the window as active while one of the windows it owns is
     */
    public static boolean isOnActiveWindow(Component c, boolean includeOwned) {
        Window window = c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c);
        Window active = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        if (window == null || active == null) {
            return false;
        }
        for (Window w = active; w != null; w = includeOwned ? w.getOwner() : null) {
            if (w == window) {
                return true;
            }
        }
        return false;
    }

    public static boolean isLeftToRight(Component c) {
        return c.getComponentOrientation().isLeftToRight();
    }
}
