/*
 * Keeps an IntTextField's "value" and a JavaFX Number property in step in both directions. onBind
 * pushes the property value into the field and then listens to the field's "value" changes and to
 * the property. Field changes go through syncProperty, and property changes go through
 * pushToTextField. Both treat null as 0 and write only when the values differ, so a change does
 * not bounce back and forth.
 */
package de.lanteno.swing;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;

import javafx.beans.property.Property;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import de.lanteno.swing.autocomplete.IntTextField;

public class IntegerTextFieldBinding extends ComponentBinding implements
        PropertyChangeListener, ChangeListener<Number> {

    private final IntTextField textField;
    private final Property<Number> property;

    protected IntegerTextFieldBinding(IntTextField textField, Property<Number> property) {
        super(textField);
        this.textField = textField;
        this.property = property;

        init();
    }

    @Override
    public void onBind() {
        if (Bindings2.LOG.isDebugEnabled()) {
            Bindings2.LOG.debug(MessageFormat.format("Binding IntegerTextField {0} to property {1}",
                    textField.getName(),
                    property.getName()
            ));
        }
        Number initial = property.getValue();
        // Runs before the listeners are added, so the initial push does not trigger syncProperty.
        pushToTextField(initial == null ? null : initial.intValue());
        textField.addPropertyChangeListener("value", this);
        property.addListener(this);
    }

    @Override
    public void onUnbind() {
        if (Bindings2.LOG.isDebugEnabled()) {
            Bindings2.LOG.debug(MessageFormat.format("Unbinding IntegerTextField {0} from property {1}",
                    textField.getName(),
                    property.getName()
            ));
        }
        textField.removePropertyChangeListener("value", this);
        property.removeListener(this);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        syncProperty();
    }


    /**
     * Example: setting the property to null makes the field show 0.
     */
    public void onValueChanged(ObservableValue<? extends Number> observable,
                               Number oldValue, Number newValue) {
        pushToTextField(newValue == null ? null : newValue.intValue());
    }

    /**
     * Compares the field's value with the property's int value. A null property counts as 0, so a
     * field holding 0 leaves the null in place.
     */
    protected void syncProperty() {
        Number value = property.getValue();
        if (value == null) {
            value = 0;
        }

        if (!textField.getValue().equals(value.intValue())) {
            property.setValue(textField.getValue());
        }
    }

    protected void pushToTextField(Integer integer) {
        if (integer == null) {
            integer = 0;
        }

        if (!textField.getValue().equals(integer)) {
            textField.setValue(integer);
        }
    }

    @Override
    public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
        onValueChanged(observable, oldValue, newValue);
    }
}
