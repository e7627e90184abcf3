/*
 * Mouse listener that keeps a popup trigger from also acting as a click. When a press or release
 * is a popup trigger, it marks the component that owns the popup. On the next click it consumes
 * the event if that owner is marked and then clears the mark.
 */
package de.lanteno.swing.listener;

import de.lanteno.swing.ComponentUtils;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

public class AbstractMouseHandler extends MouseAdapter {
    /**
     * Checked on both press and release because platforms differ in which one reports the popup
     * trigger.
     */
    @Override
    public void mousePressed(MouseEvent e) {
        handlePopupTrigger(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        handlePopupTrigger(e);
    }

    private void handlePopupTrigger(MouseEvent event) {
        if (event.isPopupTrigger() && event.getSource() instanceof JComponent) {
            ComponentUtils.markContextMenuInteraction(findPopupOwner((JComponent) event.getSource()));
        }
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // The mark is cleared after each click, so only the click right after a trigger is
        // consumed.
        if (e.getSource() instanceof JComponent) {
            JComponent component = findPopupOwner((JComponent) e.getSource());
            if (ComponentUtils.isContextMenuMarked(component)) {
                e.consume();
            }
            ComponentUtils.resetContextMenuMarker(component);
        }
    }

    /**
     * Walks up from the source while each component inherits its parent's popup menu. It stops at
     * the first component that does not, or at one whose parent is missing or not a JComponent.
     * For example, a label in a panel that owns the popup resolves to the panel.
     */
    private JComponent findPopupOwner(JComponent component) {
        JComponent result = component;
        while(result != null && result.getInheritsPopupMenu()) {
            if(result.getParent() != null && result.getParent() instanceof JComponent) {
                result = (JComponent) result.getParent();
            } else {
                return result;
            }

        }
        return result;
    }
}
