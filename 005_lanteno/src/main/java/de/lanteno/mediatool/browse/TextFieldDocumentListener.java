/*
 * On every document change of the watched text component, pushes its text to the owning
 * TextFieldPanel, passing empty text as null.
 */
package de.lanteno.mediatool.browse;

import com.google.common.base.Strings;

import de.lanteno.swing.listener.DocumentAdapter;

import javax.swing.event.DocumentEvent;
import javax.swing.text.JTextComponent;

class TextFieldDocumentListener extends DocumentAdapter {
    final TextFieldPanel owner;
    final JTextComponent component;

    TextFieldDocumentListener(TextFieldPanel owner, JTextComponent component) {
        this.component = component;
        this.owner = owner;
    }

    @Override
    protected void documentChanged(DocumentEvent e) {
        // For example, clearing the field sends null, not an empty string.
        owner.setValue(Strings.emptyToNull(component.getText()));
    }
}
