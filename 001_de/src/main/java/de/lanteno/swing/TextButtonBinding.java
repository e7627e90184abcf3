/*
 * Shows a JavaFX string value as an AbstractButton's text while the button is displayable, through
 * ComponentBinding: onBind applies the current value and then listens, and onUnbind stops
 * listening.
 */
package de.lanteno.swing;

import java.text.MessageFormat;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import javax.swing.AbstractButton;

public class TextButtonBinding extends ComponentBinding implements ChangeListener<String> {

    private final AbstractButton button;
    private final ObservableValue<String> property;

    protected TextButtonBinding(AbstractButton button,
                                ObservableValue<String> property) {
        super(button);
        this.button = button;
        this.property = property;
        // Called after both fields are set, since init may run onBind at once.
        init();
    }

    @Override
    public void onBind() {
        if (Bindings2.LOG.isDebugEnabled()) {
            Bindings2.LOG.debug(MessageFormat
                          .format("Binding AbstractButton {0} to property {1}",
                                  button.getName(), this.property));
        }
        // Applying the value before adding the listener makes the button show the value as it is
        // at bind time.
        setText(this.property.getValue());
        this.property.addListener(this);
    }

    @Override
    public void onUnbind() {
        if (Bindings2.LOG.isDebugEnabled()) {
            Bindings2.LOG.debug(MessageFormat
                          .format("Unbinding AbstractButton {0} from property {1}",
                                  button.getName(), this.property));
        }
        this.property.removeListener(this);
    }

    public void textChanged(ObservableValue<? extends String> observable,
                            String oldValue, String newValue) {
        // Uses newValue directly rather than reading the property again.
        setText(newValue);
    }

    protected void setText(String text) {
        // Null becomes empty text, and the button is only written when its text differs, so
        // repeated equal values cause no setText call.
        if (text == null) {
            text = "";
        }
        if (!text.equals(button.getText())) {
            button.setText(text);
        }
    }

    @Override
    public void changed(ObservableValue<? extends String> observable,
                        String oldValue, String newValue) {
        textChanged(observable, oldValue, newValue);
    }

}
