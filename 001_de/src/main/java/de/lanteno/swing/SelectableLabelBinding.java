/*
 * A one-way binding that keeps a SelectableLabel's text equal to an observable String: it is set
 * once when bound and then on every change, with null shown as an empty string.
 */
package de.lanteno.swing;

import java.text.MessageFormat;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public class SelectableLabelBinding extends ComponentBinding implements //
        ChangeListener<String> {

    private final SelectableLabel label;
    private final ObservableValue<String> property;

    protected SelectableLabelBinding(
            SelectableLabel label,
            ObservableValue<String> property) {
        super(label);
        this.label = label;
        this.property = property;
        init();
    }

    @Override
    public void onBind() {

        if (Bindings2.LOG.isDebugEnabled()) {
            Bindings2.LOG.debug(MessageFormat.format(
                    "Binding JSelectableLabel {0} to property {1}",
                    label.getName(), property));
        }

        // Set before the listener is added, so the label is current even if the value never
        // changes.
        setText(property.getValue());
        property.addListener(this);
    }

    @Override
    public void onUnbind() {

        if (Bindings2.LOG.isDebugEnabled()) {
            Bindings2.LOG.debug(MessageFormat.format(
                    "Unbinding JSelectableLabel {0} from property {1}",
                    label.getName(), property));
        }

        property.removeListener(this);
    }

    @Override
    public void changed(
            ObservableValue<? extends String> observable,
            String oldValue,
            String newValue) {
        setText(newValue);
    }

    /**
     * Protected so that subclasses can format the text; the initial sync and every change both
     * pass through it.
     */
    protected void setText(String text) {

        if (text == null) {
            text = "";
        }

        // Skips setText when the text is unchanged, so a change to an equal string leaves the
        // label untouched.
        if (!text.equals(label.getText())) {
            label.setText(text);
        }
    }
}
