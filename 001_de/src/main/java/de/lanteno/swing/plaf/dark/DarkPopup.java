/*
 * Wraps a heavyweight popup so that its window first appears with a fully transparent background.
 * The window's own background comes back in a task queued on the event dispatch thread, which
 * first sleeps 60 ms. DarkPopupFactory creates the wrapper only when it can reach the popup's
 * window, and hide passes straight through to the wrapped popup.
 */
package de.lanteno.swing.plaf.dark;

import com.google.common.util.concurrent.Uninterruptibles;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.util.concurrent.TimeUnit;

import javax.swing.JWindow;
import javax.swing.Popup;
import javax.swing.SwingUtilities;

class DarkPopup extends Popup {

    private Window window;
    private Popup popup;

    DarkPopup(Popup popup, Window window) {
        this.popup = popup;
        this.window = window;
    }

    @Override
    public void show() {
        // The window is shown transparent first and gets its background back shortly afterwards
        Color oldBackground = window.getBackground();
        window.setBackground(DarkPopupFactory.transparentColor);
        if (window instanceof JWindow) {
            // Take over the minimum size of the popup content
            JWindow jWindow = (JWindow) window;
            if (jWindow.getContentPane().getComponentCount() > 0) {
                // Only the first child of the content pane is checked, and its minimum size is
                // copied only if one was set on it explicitly.
                Component component = jWindow.getContentPane().getComponent(0);
                if (component.isMinimumSizeSet()) {
                    jWindow.setMinimumSize(component.getMinimumSize());
                }
            }
        }

        // The wrapped popup is shown after the background and minimum size are set, so it first
        // appears with the transparent background.
        popup.show();

        // Queued rather than run inline, so the background is restored only after show has
        // returned. The sleep holds up the event dispatch thread for those 60 ms.
        SwingUtilities.invokeLater(() -> {
            Uninterruptibles.sleepUninterruptibly(60, TimeUnit.MILLISECONDS);
            window.setBackground(oldBackground);
        });
    }

    @Override
    public void hide() {
        popup.hide();
    }
}
