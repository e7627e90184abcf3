/*
 * Keeps a JComboBox selection and a JavaFX Property in step in both directions. onBind copies a
 * non-null property value into the combo box and then listens on both sides. changed pushes
 * property changes to the selection, and actionPerformed pulls the selection into the property.
 * Each side writes only when the values differ, so the echo from the other side stops after one
 * round instead of looping. onUnbind removes both listeners.
 */
package de.lanteno.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.function.Function;

import javafx.beans.property.Property;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import javax.swing.JComboBox;

public class ComboBoxBinding<T> extends ComponentBinding implements ActionListener,
        ChangeListener<T> {
    private final JComboBox<T> comboBox;
    private final Property<T> property;
    private final Function<String, T> converter;


    protected ComboBoxBinding(JComboBox<T> comboBox, Property<T> property, Function<String,T> converter) {
        super(comboBox);
        this.comboBox = comboBox;
        this.property = property;
        this.converter = converter;
        init();
    }


    protected ComboBoxBinding(JComboBox<T> comboBox, Property<T> property) {
        // Without a converter, typed text that is not a list item turns into null in the property.
        this(comboBox, property, s -> null);
    }

    @Override
    public void onBind() {
        if (Bindings2.LOG.isDebugEnabled()) {
            Bindings2.LOG.debug(MessageFormat.format("Binding combo box component {0} to observable property {1}",
                    comboBox.getName(),
                    property.toString()
            ));
        }

        // At bind time a null property value leaves the current selection untouched, whereas
        // changed clears the selection for null.
        if (property.getValue() != null && !property.getValue().equals(comboBox.getSelectedItem())) {
            comboBox.setSelectedItem(property.getValue());
        }

        // Listen on property:
        property.addListener(this);

        // Listen on combo box:
        comboBox.addActionListener(this);
    }

    @Override
    public void onUnbind() {
        if (Bindings2.LOG.isDebugEnabled()) {
            Bindings2.LOG.debug(MessageFormat.format("Unbinding combo box component {0} from observable property {1}",
                    comboBox.getName(),
                    property.toString()
            ));
        }

        property.removeListener(this);
        comboBox.removeActionListener(this);
    }


    @Override
    public void changed(ObservableValue<? extends T> observable, T oldValue, T newValue) {
        if (newValue == null) {
            if (comboBox.getSelectedItem() != null) {
                comboBox.setSelectedItem(null);
            }
        } else {
            if(!newValue.equals(comboBox.getSelectedItem())) {
                comboBox.setSelectedItem(newValue);
            }
        }
    }

    /**
     * The cast is unchecked: in an editable box the selection may be a String even when T is not.
     */
    private void syncFromSelection() {
        T newValue = (T)comboBox.getSelectedItem();


        // String selections that are not items of the list, such as text typed into an editable
        // box, are passed through the converter before they reach the property.
        if(newValue instanceof String && comboBox.getSelectedIndex() < 0) {
            newValue = converter.apply((String)newValue);
        }

        // Null is compared by reference; a non-null value uses equals, so equal but distinct
        // objects cause no write.
        if(newValue == null) {
            if(property.getValue() != newValue) {
                property.setValue(null);
            }
        } else {
            if(!newValue.equals(property.getValue())) {
                property.setValue(newValue);
            }
        }

    }

    @Override
    public void actionPerformed(ActionEvent e) {
        syncFromSelection();
    }
}
