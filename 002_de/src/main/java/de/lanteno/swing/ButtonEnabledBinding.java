/*
 * Drives a Swing button's enabled flag from a JavaFX boolean observable, in one direction only:
 * nothing on the button is written back. Binding copies the current value and registers this
 * object as change listener, and unbinding removes it. Each change event re-reads the observable
 * and applies it to the button.
 */
package de.lanteno.swing;

import java.text.MessageFormat;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import javax.swing.JButton;

public class ButtonEnabledBinding extends ComponentBinding implements ChangeListener<Boolean>
{
    private final JButton button;
    private final ObservableValue<Boolean> enabledValue;

    protected ButtonEnabledBinding(JButton button, ObservableValue<Boolean> enabledValue) {
        super(button);
        this.button = button;
        this.enabledValue = enabledValue;
        // Called last, once both fields that onBind and onUnbind read are set.
        init();
    }

    @Override
    public void onBind() {
        if (Bindings2.LOG.isDebugEnabled()) {
            String observable = this.enabledValue.toString();
            String me = this.button.getName();
            String message = MessageFormat.format(
                    "Binding button component {0} to observable {1}",
                    me, observable);
            Bindings2.LOG.debug(message);
        }
        // A null value leaves the button's current enabled state untouched.
        if (this.enabledValue.getValue() != null) {
            this.button.setEnabled(this.enabledValue.getValue());
        }
        // Later changes arrive through changed.
        this.enabledValue.addListener(this);
    }

    @Override
    public void onUnbind() {
        if (Bindings2.LOG.isDebugEnabled()) {
            String observable = this.enabledValue.toString();
            String me = this.button.getName();
            String message = MessageFormat.format(
                    "Unbinding button component {0} from observable {1}",
                    me, observable);
            Bindings2.LOG.debug(message);
        }
        this.enabledValue.removeListener(this);
    }

    /**
     * Uses the observable's current value, not the newValue argument.
     */
    public void onPropertyChanged(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
        this.button.setEnabled(this.enabledValue.getValue());
    }

    /**
     * ChangeListener entry point that forwards the values.
     */
    @Override
    public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
    {
        onPropertyChanged(observable, oldValue, newValue);
    }
}
