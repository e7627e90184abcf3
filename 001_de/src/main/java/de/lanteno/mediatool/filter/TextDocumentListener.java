/*
 * Forwards every document change of a text component to its editor as the whole current text, with
 * empty text turned into null so that it matches a missing original value.
 */
package de.lanteno.mediatool.filter;

import com.google.common.base.Strings;

import de.lanteno.swing.listener.DocumentAdapter;

import javax.swing.event.DocumentEvent;
import javax.swing.text.JTextComponent;

class TextDocumentListener extends DocumentAdapter {

    final JTextComponent component;
    final TextEditor editor;

    TextDocumentListener(TextEditor e, JTextComponent c) {
        this.editor = e;
        this.component = c;
    }

    @Override
    protected void documentChanged(DocumentEvent e) {
        editor.onValueChanged(Strings.emptyToNull(component.getText()));
    }
}
