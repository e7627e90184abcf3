/*
 * A two-way binding between the text of a JTextComponent and a String property. Property values
 * are pushed into the component on bind and on each change, with null shown as empty text.
 * Document edits copy the whole text back to the property. Each side writes only when the text
 * differs, so a write from one side is not echoed back.
 */
package de.lanteno.swing;

import java.text.MessageFormat;

import javafx.beans.property.Property;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

public class TextComponentBinding extends ComponentBinding implements //
        ChangeListener<String>, DocumentListener {

    private final JTextComponent textComponent;
    private final Property<String> property;

    protected TextComponentBinding(
            JTextComponent textComponent,
            Property<String> property) {

        super(textComponent);

        this.textComponent = textComponent;
        this.property = property;
        init();
    }

    @Override
    public void onBind() {

        if (Bindings2.LOG.isDebugEnabled()) {
            Bindings2.LOG.debug(MessageFormat.format(
                    "Binding JTextComponent {0} to property {1}",
                    textComponent.getName(), property.getName()));
        }

        // Pushed before the document listener exists, so setting the initial text does not write
        // back into the property.
        setText(property.getValue());
        textComponent.getDocument().addDocumentListener(this);
        property.addListener(this);
    }

    @Override
    public void onUnbind() {

        if (Bindings2.LOG.isDebugEnabled()) {
            Bindings2.LOG.debug(MessageFormat.format(
                    "Unbinding JTextComponent {0} from property {1}",
                    textComponent.getName(), property.getName()));
        }

        textComponent.getDocument().removeDocumentListener(this);
        property.removeListener(this);
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        // Inserts, removals and attribute changes all resync the whole text; an attribute-only
        // change finds the text equal and writes nothing.
        updatePropertyFromText();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        updatePropertyFromText();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        updatePropertyFromText();
    }

    @Override
    public void changed(
            ObservableValue<? extends String> observable,
            String oldValue,
            String newValue) {
        setText(newValue);
    }

    protected void updatePropertyFromText() {

        String propertyValue = property.getValue();
        // Treating null as empty means an empty component does not overwrite a null property with
        // an empty string.
        if (propertyValue == null) {
            propertyValue = "";
        }

        if (!propertyValue.equals(textComponent.getText())) {
            property.setValue(textComponent.getText());
        }
    }

    protected void setText(String text) {

        if (text == null) {
            text = "";
        }

        // The equality check ends the round trip: when a document edit sets the property, changed
        // calls back here with the same text and nothing is written.
        if (!text.equals(textComponent.getText())) {
            textComponent.setText(text);
        }
    }
}
