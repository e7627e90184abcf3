/*
 * Keeps the selected item of a single-selection JList and a JavaFX property in step both ways. The
 * constructor rejects lists in any other selection mode before init. Binding moves the list to the
 * property's value, then listens to the property and to the selection model. Each side writes to
 * the other only when the held objects differ by reference, which ends the echo.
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

public class ListSelectionBinding<T> extends ComponentBinding implements ChangeListener<T>, ListSelectionListener
{
    private final JList<T> list;
    private final Property<T> property;

    protected ListSelectionBinding(JList<T> list, Property<T> property) {
        super(list);
        this.list = list;
        this.property = property;
        if (this.list.getSelectionModel().getSelectionMode() != ListSelectionModel.SINGLE_SELECTION) {
            throw new IllegalArgumentException("Supports lists with single selection only");
        }
        init();
    }

    @Override
    public void onBind() {
        if (Bindings2.LOG.isDebugEnabled()) {
            String observable = this.property.toString();
            String me = this.list.getName();
            String message = MessageFormat.format(
                    "Binding list component {0} to observable property {1}",
                    me, observable);
            Bindings2.LOG.debug(message);
        }
        // A null property leaves the list's selection as it is, and a differing value is selected
        // and scrolled into view.
        if (this.property.getValue() != null && !this.property.getValue().equals(this.list.getSelectedValue())) {
            this.list.setSelectedValue(this.property.getValue(), true);
        }
        this.property.addListener(this);
        this.list.getSelectionModel().addListSelectionListener(this);
    }

    @Override
    public void onUnbind() {
        if (Bindings2.LOG.isDebugEnabled()) {
            String observable = this.property.toString();
            String me = this.list.getName();
            String message = MessageFormat.format(
                    "Unbinding list component {0} from observable property {1}",
                    me, observable);
            Bindings2.LOG.debug(message);
        }
        this.property.removeListener(this);
        this.list.getSelectionModel().removeListSelectionListener(this);
    }

    @Override
    public void changed(ObservableValue<? extends T> observable, T oldValue, T newValue) {
        // Compares by reference; passing false means no scrolling, and a null newValue clears the
        // selection.
        if (this.list.getSelectedValue() != newValue) {
            this.list.setSelectedValue(newValue, false);
        }
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Each selection event copies the selected value, or null when nothing is selected, into
        // the property.
        T selected = this.list.getSelectedValue();
        if (this.property.getValue() != selected) {
            this.property.setValue(selected);
        }
    }
}
