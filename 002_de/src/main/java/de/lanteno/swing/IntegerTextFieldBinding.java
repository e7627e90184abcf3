/*
 * Keeps an IntegerSpinner and a JavaFX Number property in step in both directions. bind pushes the
 * property into the spinner, then listens on both sides: spinner property events copy the
 * spinner's value into the property, and property changes set the spinner. Each direction writes
 * only when the values differ, which stops the two listeners from feeding each other endlessly.
 */
package de.lanteno.swing;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;

import javafx.beans.property.Property;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import de.lanteno.swing.i.IntegerSpinner;

public class IntegerTextFieldBinding extends Binding2 implements PropertyChangeListener, ChangeListener<Number>
{
    private final IntegerSpinner textField;
    private final Property<Number> numberProperty;

    protected IntegerTextFieldBinding(IntegerSpinner textField, Property<Number> numberProperty) {
        super(textField);
        this.textField = textField;
        this.numberProperty = numberProperty;
        activate();
    }

    @Override
    public void bind() {
        if (BindingLog.log.isDebugEnabled()) {
            BindingLog.log.debug(MessageFormat.format("Binding IntegerTextField {0} to property {1}",
                    this.textField.getName(), this.numberProperty.getName()));
        }
        // push the initial value
        Number initial = this.numberProperty.getValue();
        // A null property reaches setComponentValue as null and is shown as 0.
        setComponentValue(initial == null ? null : initial.intValue());
        // Every bean property change on the spinner triggers syncToProperty, not only value
        // changes; its equality check filters out the unrelated ones.
        this.textField.addPropertyChangeListener(this);
        this.numberProperty.addListener(this);
    }

    @Override
    public void unbind() {
        if (BindingLog.log.isDebugEnabled()) {
            BindingLog.log.debug(MessageFormat.format("Unbinding IntegerTextField {0} from property {1}",
                    this.textField.getName(), this.numberProperty.getName()));
        }
        this.textField.removePropertyChangeListener(this);
        this.numberProperty.removeListener(this);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        syncToProperty();
    }

    public void onPropertyChanged(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
        setComponentValue(newValue == null ? null : newValue.intValue());
    }

    /**
     * Null counts as 0, so a null property with the spinner at 0 stays null, while a spinner at 5
     * sets the property to 5.
     */
    protected void syncToProperty() {
        Number value = numberProperty.getValue();
        if (value == null) {
            value = 0;
        }
        if (!this.textField.getValue().equals(value.intValue())) {
            this.numberProperty.setValue(this.textField.getValue());
        }
    }

    protected void setComponentValue(Integer value) {
        if (value == null) {
            value = 0;
        }
        if (!this.textField.getValue().equals(value)) {
            this.textField.setValue(value);
        }
    }

    /**
     * Raw-typed implementation of changed that casts both values to Number and forwards them.
     */
    public void changed(ObservableValue observable, Object oldValue, Object newValue)
    {
        onPropertyChanged(observable, (Number) oldValue, (Number) newValue);
    }
}
