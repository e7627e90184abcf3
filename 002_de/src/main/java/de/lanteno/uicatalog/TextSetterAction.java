/*
 * Swing action that puts one fixed string into a label whenever it fires, ignoring the event's
 * source and modifiers.
 */
package de.lanteno.uicatalog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JLabel;

public class TextSetterAction extends AbstractAction {
    private final String actionText;
    private final JLabel label;
    final KeyActionMap actionMap;

    public TextSetterAction(KeyActionMap actionMap, JLabel label, String actionText) {
        super();
        this.actionMap = actionMap;
        this.label = label;
        this.actionText = actionText;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        label.setText(actionText);
    }
}
