/*
 * A two-way binding between a JToggleButton's selected state and a Boolean property. A non-null
 * property value sets the button when bound and on each change. SELECTED and DESELECTED item
 * events write true or false back to the property.
 */
package de.lanteno.swing;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.MessageFormat;

import javafx.beans.property.Property;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import javax.swing.JToggleButton;

public class ToggleButtonBinding extends ComponentBinding implements //
        ItemListener, ChangeListener<Boolean> {

    private final JToggleButton toggleButton;
    private final Property<Boolean> property;

    protected ToggleButtonBinding(JToggleButton toggleButton,
            Property<Boolean> property) {

        super(toggleButton);

        this.toggleButton = toggleButton;
        this.property = property;

        init();
    }

    @Override
    public void onBind() {

        if (Bindings2.LOG.isDebugEnabled()) {
            Bindings2.LOG.debug(MessageFormat.format(
                    "Binding button component {0} to property {1}",
                    toggleButton.getName(), property.toString()));
        }

        // Null leaves the button as it is, and at bind time the property is not filled from the
        // button.
        if (property.getValue() != null) {
            toggleButton.setSelected(property.getValue());
        }

        property.addListener(this);
        toggleButton.addItemListener(this);
    }

    @Override
    public void onUnbind() {

        if (Bindings2.LOG.isDebugEnabled()) {
            Bindings2.LOG.debug(MessageFormat.format(
                    "Unbinding button component {0} from property {1}",
                    toggleButton.getName(), property.toString()));
        }

        property.removeListener(this);
        toggleButton.removeItemListener(this);
    }

    @Override
    public void changed(
            ObservableValue<? extends Boolean> observable,
            Boolean oldValue,
            Boolean newValue) {
        // Reads the property rather than newValue; setSelected with the button's current state
        // fires no item event, which ends the round trip.
        if (property.getValue() != null) {
            toggleButton.setSelected(property.getValue());
        }
    }

    @Override
    public void itemStateChanged(ItemEvent e) {

        // Writes on every item event without comparing to the current property value; other state
        // changes are ignored.
        if (e.getStateChange() == ItemEvent.SELECTED) {
            property.setValue(true);
        } else if (e.getStateChange() == ItemEvent.DESELECTED) {
            property.setValue(false);
        }
    }
}
