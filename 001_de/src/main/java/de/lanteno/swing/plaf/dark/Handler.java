package de.lanteno.swing.plaf.dark;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.event.AWTEventListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.SwingUtilities;

/**
 * Listener of a DarkSelectableLabelUI in all its roles. A press on the label turns selection on
 * (the read-only text field takes the label's place and the focus); a permanent focus loss of the
 * text field, or a press anywhere outside it, turns selection off again. Property changes of the
 * label are passed on to the component that shows it.
 */
class Handler extends MouseAdapter implements PropertyChangeListener, FocusListener, AWTEventListener {

    final DarkSelectableLabelUI ui;

    Handler(DarkSelectableLabelUI ui) {
        this.ui = ui;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if ("text".equals(evt.getPropertyName())) {
            String text = ui.selectableLabel.getText();
            if (ui.displayLabel != null) {
                ui.displayLabel.setText(text);
            }
            if (ui.textField != null) {
                ui.textField.setText(text);
                ui.textField.setCaretPosition(0);
            }
        } else {
            ui.configureDisplayLabel();
            if (ui.textField != null) {
                ui.textField.setEnabled(ui.selectableLabel.isEnabled());
            }
        }
    }

    @Override
    public void mousePressed(MouseEvent e) {
        if (e.getSource() == ui.selectableLabel && ui.textField == null && ui.selectableLabel.isEnabled()) {
            ui.wasFocusable = ui.selectableLabel.isFocusable();
            ui.enableSelection();
            ui.textField.requestFocusInWindow();
        }
    }

    @Override
    public void focusGained(FocusEvent e) {
    }

    @Override
    public void focusLost(FocusEvent e) {
        if (e.getSource() == ui.textField && !e.isTemporary()) {
            ui.disableSelection();
        }
    }

    @Override
    public void eventDispatched(AWTEvent event) {
        if (event.getID() != MouseEvent.MOUSE_PRESSED || ui.textField == null) {
            return;
        }
        Component source = (Component) event.getSource();
        if (source != ui.textField && !SwingUtilities.isDescendingFrom(source, ui.textField)) {
            // Runs after the press is dispatched; the text field may be gone by then.
            SwingUtilities.invokeLater(() -> {
                if (ui.textField != null) {
                    ui.disableSelection();
                }
            });
        }
    }
}
