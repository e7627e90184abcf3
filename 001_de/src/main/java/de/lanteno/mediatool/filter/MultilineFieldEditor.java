/*
 * Multi-line text row: a word-wrapping area of 3 rows by 20 columns, seeded with the original
 * value and shown inside a scroll pane.
 */
package de.lanteno.mediatool.filter;

import java.awt.Component;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

class MultilineFieldEditor extends TextEditor {

    private JTextArea textArea = null;

    MultilineFieldEditor(MultipleEditDialog dialog, String labelKey,
                         String originalValue) {
        super(dialog, labelKey, originalValue);
    }

    @Override
    protected JTextComponent component() {
        // The text area is created on first use and then reused. bindListeners makes that first
        // call, so the seeded text is in place before the listener exists and does not count as an
        // edit.
        if (textArea == null) {
            textArea = new JTextArea(3, 20);
            textArea.setLineWrap(true);
            textArea.setWrapStyleWord(true);
            textArea.setText(originalValue);
        }
        return textArea;
    }

    @Override
    protected Component panelComponent() {
        // A new scroll pane is created on every call; addTo calls this once per row.
        return new JScrollPane(component());
    }

    @Override
    protected Component inputComponent() {
        return component();
    }
}
