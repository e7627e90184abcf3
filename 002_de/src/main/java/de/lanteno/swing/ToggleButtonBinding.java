/*
 * Keeps a toggle button's selected state and a JavaFX Boolean property in step both ways. bind
 * copies a non-null property value onto the button, then listens to the property and to the
 * button's item events. Selection events write true or false to the property, and property changes
 * set the button.
 */
package de.lanteno.swing;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.MessageFormat;

import javafx.beans.property.Property;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import javax.swing.JToggleButton;

public class ToggleButtonBinding extends Binding2 implements ItemListener, ChangeListener<Boolean>
{
    private final JToggleButton toggleButton;
    private final Property<Boolean> selectedProperty;

    protected ToggleButtonBinding(JToggleButton toggleButton, Property<Boolean> selectedProperty) {
        super(toggleButton);
        this.toggleButton = toggleButton;
        this.selectedProperty = selectedProperty;
        activate();
    }

    @Override
    public void bind() {
        if (BindingLog.log.isDebugEnabled()) {
            String observable = this.selectedProperty.toString();
            String me = this.toggleButton.getName();
            String message = MessageFormat.format(
                    "Binding button component {0} to property {1}",
                    me, observable);
            BindingLog.log.debug(message);
        }
        // A null property leaves the button as it is, and the property stays null until the user
        // toggles the button.
        if (this.selectedProperty.getValue() != null) {
            this.toggleButton.setSelected(this.selectedProperty.getValue());
        }
        this.selectedProperty.addListener(this);
        this.toggleButton.addItemListener(this);
    }

    @Override
    public void unbind() {
        if (BindingLog.log.isDebugEnabled()) {
            String observable = this.selectedProperty.toString();
            String me = this.toggleButton.getName();
            String message = MessageFormat.format(
                    "Unbinding button component {0} from property {1}",
                    me, observable);
            BindingLog.log.debug(message);
        }
        this.selectedProperty.removeListener(this);
        this.toggleButton.removeItemListener(this);
    }

    /**
     * Reads the property's current value instead of newValue, and again ignores null.
     */
    public void onPropertyChanged(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
        if (this.selectedProperty.getValue() != null) {
            this.toggleButton.setSelected(this.selectedProperty.getValue());
        }
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // Setting the property calls onPropertyChanged, whose setSelected matches the button's
        // state; Swing's default button model fires no item event for an unchanged state, so the
        // round trip ends there.
        if (e.getStateChange() == ItemEvent.SELECTED) {
            this.selectedProperty.setValue(true);
        } else if (e.getStateChange() == ItemEvent.DESELECTED) {
            this.selectedProperty.setValue(false);
        }
    }

    public void changed(ObservableValue observable, Object oldValue, Object newValue)
    {
        // Raw-typed implementation of changed that casts both values to Boolean and forwards them.
        onPropertyChanged(observable, (Boolean) oldValue, (Boolean) newValue);
    }
}
