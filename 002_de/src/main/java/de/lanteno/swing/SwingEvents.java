/*
 * Helpers for Swing event handling: finding the window behind an event's source, following popup
 * menus back to their invoker when needed, and recognizing a single right-button click.
 */
package de.lanteno.swing;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwingEvents
{
    private static Logger log = LoggerFactory.getLogger(SwingEvents.class.getName());

    public static Window findWindow(AWTEvent e)
    {
        Object source = e.getSource();

        log.debug("Get info, source=" + source + ", type=" + source.getClass().getName());

        Window parent = null;
        if (source instanceof Window)
        {
            return (Window) source;
        } else if (source instanceof Component)
        {
            parent = SwingUtilities.getWindowAncestor((Component) source);
            if (parent == null)
            {
                // try popupmenu?
                boolean finished = false;
                Component currentSource = (Component) source;
                // While no window is found, the loop moves from the enclosing popup menu to the
                // component that invoked it and tries again. A chain of submenus is thus followed
                // back to a window, and the loop stops when no popup ancestor is left.
                while (parent == null && !finished)
                {
                    JPopupMenu pm = (JPopupMenu) SwingUtilities.getAncestorOfClass(JPopupMenu.class, currentSource);
                    if (pm != null)
                    {
                        currentSource = pm.getInvoker();
                        parent = SwingUtilities.getWindowAncestor(currentSource);
                    } else
                    {
                        finished = true;
                    }

                }
            }
        }
        log.debug("parent={}", parent);

        // Null when the source is neither a Window nor a Component, or when no window could be
        // reached.
        return parent;
    }

    public static boolean isRightClick(MouseEvent e)
    {
        // A second click of the right button has a click count of 2 and is not counted.
        return e.getClickCount() == 1 && e.getButton() == MouseEvent.BUTTON3;
    }
}
