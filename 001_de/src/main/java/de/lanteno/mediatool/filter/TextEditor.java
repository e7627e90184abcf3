/*
 * Shared base for text rows: the subclass supplies one text component, and a document listener
 * reports each edit to onValueChanged. Empty text is read as null, so clearing a field whose files
 * share no value counts as no change. component() must return the same instance on every call,
 * since both the listener and text() use it.
 */
package de.lanteno.mediatool.filter;

import com.google.common.base.Strings;

import java.awt.Component;

import javax.swing.text.JTextComponent;

abstract class TextEditor extends FieldEditor<String> {

    TextEditor(MultipleEditDialog dialog, String labelKey, String originalValue) {
        super(dialog, labelKey, originalValue);
    }

    @Override
    protected void bindListeners() {
        JTextComponent c = component();
        c.getDocument().addDocumentListener(new TextDocumentListener(this, c));
    }

    protected String text() {
        return Strings.emptyToNull(component().getText());
    }

    protected abstract JTextComponent component();

    @Override
    protected Component inputComponent() {
        return component();
    }

    @Override
    protected String currentValue() {
        return text();
    }
}
