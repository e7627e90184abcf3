/*
 * Multi-edit row whose editor is a three-row text area that wraps at word boundaries, shown inside
 * a scroll pane.
 */
package de.lanteno.mediatool.browse;

import java.awt.Component;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

class TextAreaEditField extends TextEditorField {

    private JTextArea textArea = null;
    final EditMultipleDialog owner6;

    public TextAreaEditField(final EditMultipleDialog owner, String labelKey,
            String originalValue) {
        super(owner, labelKey, originalValue);
        this.owner6 = owner;
    }

    @Override
    protected JTextComponent getTextComponent() {
        // Created on first use and then reused, so createEditor and createWrappedEditor hand out
        // the same area, which starts with the original value.
        if (textArea == null) {
            textArea = new JTextArea(3, 20);
            textArea.setLineWrap(true);
            textArea.setWrapStyleWord(true);
            textArea.setText((String) originalValue);
        }
        return textArea;
    }

    @Override
    protected Component createWrappedEditor() {
        return new JScrollPane(getTextComponent());
    }

    @Override
    protected Component createEditor() {
        return getTextComponent();
    }
}
