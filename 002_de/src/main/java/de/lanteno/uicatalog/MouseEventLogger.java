/*
 * Logs each of the five MouseListener callbacks at debug level through ButtonsPage's logger. Each
 * line gives the click count and whether the event is a popup trigger, and the event itself is
 * left unchanged. ButtonsPage attaches this listener to the target button of its event forwarding
 * sample.
 */
package de.lanteno.uicatalog;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

final class MouseEventLogger implements MouseListener {

    @Override
    public void mouseClicked(MouseEvent e) {
        ButtonsPage.logger.debug("mouseClicked {}, {}", e.getClickCount(), e.isPopupTrigger());
    }

    @Override
    public void mousePressed(MouseEvent e) {
        ButtonsPage.logger.debug("mousePressed {}, {}", e.getClickCount(), e.isPopupTrigger());
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        ButtonsPage.logger.debug("mouseReleased {}, {}", e.getClickCount(), e.isPopupTrigger());
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        ButtonsPage.logger.debug("mouseEntered {}, {}", e.getClickCount(), e.isPopupTrigger());
    }

    @Override
    public void mouseExited(MouseEvent e) {
        ButtonsPage.logger.debug("mouseExited {}, {}", e.getClickCount(), e.isPopupTrigger());
    }
}
