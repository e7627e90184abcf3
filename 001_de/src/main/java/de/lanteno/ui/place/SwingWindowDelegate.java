/*
 * Swing window delegate: warnings are shown as yes/no dialogs, and when confirmation on close is
 * enabled the window's close button is routed through the navigator's handler.
 */
package de.lanteno.ui.place;

import java.awt.Window;
import java.util.Optional;
import java.util.function.Supplier;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.WindowConstants;

public class SwingWindowDelegate implements WindowDelegate {
    final Window window;

    private final boolean confirmOnClose;

    public SwingWindowDelegate(Window window, boolean confirmOnClose) {
        this.window = window;
        this.confirmOnClose = confirmOnClose;
    }

    @Override
    public boolean confirmChange(ChangeWarning warning) {
        // Yes returns YES_OPTION, which equals OK_OPTION; No or closing the dialog gives false.
        return JOptionPane.showConfirmDialog(window, warning.getMessage(), "", JOptionPane.YES_NO_OPTION) == JOptionPane.OK_OPTION;
    }

    @Override
    public void registerCloseHandler(Supplier<Optional<ChangeWarning>> handler) {
        // Without confirmation the handler is ignored and the window closes by its own setting.
        if (confirmOnClose) {
            // The frame's or dialog's own close operation is saved before being disabled, so the listener can
            // carry it out after confirmation; other windows default to hiding.
            final int operation = window instanceof JFrame ? ((JFrame) window).getDefaultCloseOperation()
                    : window instanceof JDialog ? ((JDialog) window).getDefaultCloseOperation() : WindowConstants.HIDE_ON_CLOSE;
            // Disabling the close operation keeps the window open until the listener decides.
            if (window instanceof JFrame) {
                ((JFrame) window).setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            } else if (window instanceof JDialog) {
                ((JDialog) window).setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            }
            window.addWindowListener(new WindowCloseListener(this, handler, operation));
        }
    }
}
