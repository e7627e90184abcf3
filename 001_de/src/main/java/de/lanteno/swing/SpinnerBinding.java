/*
 * A two-way binding between a JSpinner backed by a SpinnerNumberModel and a Number property. On
 * bind the property value is pushed to the spinner. After that, spinner change events update the
 * property and property changes update the spinner. Both directions treat a null property value as
 * 0 and write only when the values differ, so a write does not echo back through the other
 * listener.
 */
package de.lanteno.swing;

import java.text.MessageFormat;

import javafx.beans.property.Property;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;

/**
 * Binds a {@link JSpinner} to an
 * {@link javafx.beans.property.Property} with a {@link Number} value
 */
public class SpinnerBinding extends ComponentBinding implements //
        ChangeListener<Number>, javax.swing.event.ChangeListener {

    private final JSpinner spinner;
    private final Property<Number> property;

    /**
     * @param spinner component
     * @param property target property
     */
    protected SpinnerBinding(
            JSpinner spinner,
            Property<Number> property) {

        super(spinner);

        // Checked before any field is set; with other models the spinner could hold non-number
        // values, which the cast in updatePropertyFromSpinner would reject.
        if (!(spinner.getModel() instanceof SpinnerNumberModel)) {
            throw new IllegalArgumentException(
                    "Unsupported spinner model. Only SpinnerNumberModel supported");
        }

        this.spinner = spinner;
        this.property = property;
        init();
    }

    @Override
    protected void onBind() {

        if (Bindings2.LOG.isDebugEnabled()) {
            Bindings2.LOG.debug(MessageFormat.format(
                    "Binding JSpinner {0} to property {1}",
                    spinner.getName(), property.getName()));
        }

        // Pushed before the listeners are added, so the initial sync does not write back into the
        // property.
        setSpinnerValue(property.getValue());
        spinner.addChangeListener(this);
        property.addListener(this);
    }

    @Override
    protected void onUnbind() {

        if (Bindings2.LOG.isDebugEnabled()) {
            Bindings2.LOG.debug(MessageFormat.format(
                    "Unbinding JSpinner {0} from property {1}",
                    spinner.getName(), property.getName()));
        }

        spinner.removeChangeListener(this);
        property.removeListener(this);
    }

    @Override
    public void changed(
            ObservableValue<? extends Number> observable,
            Number oldValue,
            Number newValue) {
        setSpinnerValue(newValue);
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        updatePropertyFromSpinner();
    }

    protected void updatePropertyFromSpinner() {

        Number currentValue = property.getValue();

        if (currentValue == null) {
            // A null property counts as Integer 0 for the comparison only; the property stays null
            // unless the spinner holds a different value.
            currentValue = 0;
        }

        // Number.equals depends on the type: a spinner holding Integer 5 and a property holding
        // Double 5.0 are unequal, so the property is replaced by the spinner's Integer 5.
        if (!spinner.getValue().equals(currentValue)) {
            property.setValue((Number) spinner.getValue());
        }
    }

    protected void setSpinnerValue(Number value) {

        if (value == null) {
            // Example: a null property gives Integer 0; a spinner holding Integer 0 is left alone,
            // while one holding Double 0.0 is set to Integer 0.
            value = 0;
        }

        if (!spinner.getValue().equals(value)) {
            spinner.setValue(value);
        }
    }
}
