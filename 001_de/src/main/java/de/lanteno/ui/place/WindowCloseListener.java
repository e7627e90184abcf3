/*
 * Handles the window's close button: it asks the handler for a warning, confirms through the
 * delegate if one is returned, then performs the saved close operation.
 */
package de.lanteno.ui.place;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Optional;
import java.util.function.Supplier;

import javax.swing.WindowConstants;

class WindowCloseListener extends WindowAdapter {
    final Supplier warningSupplier;

    final int closeAction;

    final SwingWindowDelegate delegate;

    WindowCloseListener(SwingWindowDelegate delegate, Supplier handler, int closeAction) {
        this.delegate = delegate;
        this.warningSupplier = handler;
        this.closeAction = closeAction;
    }

    @Override
    public void windowClosing(WindowEvent windowEvent) {
        // With PlaceNavigator's handler this posts a request for NOWHERE and returns any warning a
        // subscriber set.
        final Optional<ChangeWarning> confirmation = (Optional<ChangeWarning>) warningSupplier.get();

        if (!confirmation.isPresent() || delegate.confirmChange(confirmation.get())) {
            // DO_NOTHING_ON_CLOSE or any other value leaves the window open even after
            // confirmation.
            switch (closeAction) {
                case WindowConstants.HIDE_ON_CLOSE:
                    delegate.window.setVisible(false);
                    break;
                case WindowConstants.DISPOSE_ON_CLOSE:
                    delegate.window.dispose();
                    break;
                case WindowConstants.EXIT_ON_CLOSE:
                    System.exit(0);
            }
        }
    }
}
