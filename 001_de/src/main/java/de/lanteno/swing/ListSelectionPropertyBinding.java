/*
 * A two-way binding between the single selected value of a JList and a JavaFX Property. When
 * bound, a non-null property value is pushed into the list first, and then listeners on both sides
 * copy changes across. Each direction checks for a difference before writing, so a value written
 * by one side does not echo back through the other listener. Lists that allow more than one
 * selection are rejected in the constructor.
 */
package de.lanteno.swing;

import java.text.MessageFormat;

import javafx.beans.property.Property;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ListSelectionPropertyBinding<T> extends ComponentBinding implements //
        ChangeListener<T>, ListSelectionListener {

    private final JList<T> list;
    private final Property<T> property;

    protected ListSelectionPropertyBinding(JList<T> list,
            Property<T> property) {

        super(list);

        this.list = list;
        this.property = property;

        // The binding mirrors one value, so a list that allows several selected items has no
        // single value to map.
        if (list.getSelectionModel()
                .getSelectionMode() != ListSelectionModel.SINGLE_SELECTION) {
            throw new IllegalArgumentException(
                    "Supports lists with single selection only");
        }

        init();
    }

    @Override
    public void onBind() {

        if (Bindings2.LOG.isDebugEnabled()) {
            Bindings2.LOG.debug(MessageFormat.format(
                    "Binding list component {0} to observable property {1}",
                    list.getName(), property.toString()));
        }

        // A null property leaves the current list selection as it is instead of clearing it.
        if (property.getValue() != null
                && !property.getValue().equals(list.getSelectedValue())) {
            // true scrolls the list so that the initially selected item is visible.
            list.setSelectedValue(property.getValue(), true);
        }

        property.addListener(this);
        list.getSelectionModel().addListSelectionListener(this);
    }

    @Override
    public void onUnbind() {

        if (Bindings2.LOG.isDebugEnabled()) {
            Bindings2.LOG.debug(MessageFormat.format(
                    "Unbinding list component {0} from observable property {1}",
                    list.getName(), property.toString()));
        }

        property.removeListener(this);
        list.getSelectionModel().removeListSelectionListener(this);
    }

    @Override
    public void changed(ObservableValue<? extends T> observable, T oldValue,
            T newValue) {

        // Compares by reference with the selected value; passing false skips scrolling, unlike the
        // initial sync in onBind.
        if (list.getSelectedValue() != newValue) {
            list.setSelectedValue(newValue, false);
        }
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {

        // Read from the list rather than from the event; an empty selection yields null, which is
        // then written to the property.
        Object selectedValue = list.getSelectedValue();

        if (property.getValue() != selectedValue) {
            // Unchecked cast; the list is typed JList<T>, so its selected value is taken as a T.
            property.setValue((T) selectedValue);
        }
    }
}
