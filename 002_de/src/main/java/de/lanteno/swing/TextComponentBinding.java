/*
 * Keeps a text component's document and a JavaFX string property in step both ways. bind pushes
 * the property's text into the component, then listens to the document and to the property.
 * Document edits copy the component's text into the property, and property changes set the
 * component's text. Both directions compare first and write only on a difference.
 */
package de.lanteno.swing;

import java.text.MessageFormat;

import javafx.beans.property.Property;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

public class TextComponentBinding extends Binding2 implements ChangeListener<String>, DocumentListener
{
    private final JTextComponent textComponent;
    private final Property<String> textProperty;

    protected TextComponentBinding(JTextComponent textComponent, Property<String> textProperty) {
        super(textComponent);
        this.textComponent = textComponent;
        this.textProperty = textProperty;
        activate();
    }

    @Override
    public void bind() {
        if (BindingLog.log.isDebugEnabled()) {
            BindingLog.log.debug(MessageFormat.format("Binding JTextComponent {0} to property {1}",
                    this.textComponent.getName(), this.textProperty.getName()));
        }
        // push the initial value
        setTextValue(this.textProperty.getValue());
        // Follows the initial push, which shows a null property as empty text; a document set on
        // the component later is not observed.
        this.textComponent.getDocument().addDocumentListener(this);
        this.textProperty.addListener(this);
    }

    @Override
    public void unbind() {
        if (BindingLog.log.isDebugEnabled()) {
            BindingLog.log.debug(MessageFormat.format("Unbinding JTextComponent {0} from property {1}",
                    this.textComponent.getName(), this.textProperty.getName()));
        }
        this.textComponent.getDocument().removeDocumentListener(this);
        this.textProperty.removeListener(this);
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        syncToProperty();
    }

    /**
     * All three kinds of document event resync the whole text.
     */
    public void removeUpdate(DocumentEvent e) {
        syncToProperty();
    }

    public void changedUpdate(DocumentEvent e) {
        syncToProperty();
    }

    public void onPropertyChanged(ObservableValue<? extends String> observable, String oldValue, String newValue) {
        setTextValue(newValue);
    }

    /**
     * Null counts as the empty string, so a null property with an empty component stays null,
     * while typing "ab" makes it "ab".
     */
    protected void syncToProperty() {
        String value = this.textProperty.getValue();
        if (value == null) {
            value = "";
        }
        if (!value.equals(this.textComponent.getText())) {
            this.textProperty.setValue(this.textComponent.getText());
        }
    }

    /**
     * Skipping equal text avoids a setText whose document events would call back into
     * syncToProperty.
     */
    protected void setTextValue(String text) {
        if (text == null) {
            text = "";
        }
        if (!text.equals(this.textComponent.getText())) {
            this.textComponent.setText(text);
        }
    }

    /**
     * Raw-typed implementation of changed that casts both values to String and forwards them.
     */
    public void changed(ObservableValue observable, Object oldValue, Object newValue)
    {
        onPropertyChanged(observable, (String) oldValue, (String) newValue);
    }
}
