/*
 * Shows a JavaFX string observable in a JLabel, one way: binding copies the current text and
 * listens for changes, unbinding stops listening, and the label is never read back into the
 * observable.
 */
package de.lanteno.swing;

import java.text.MessageFormat;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import javax.swing.JLabel;

public class LabelBinding extends Binding2 implements ChangeListener<String>
{
    private final JLabel label;
    private final ObservableValue<String> textValue;

    protected LabelBinding(JLabel label, ObservableValue<String> textValue) {
        super(label);
        this.label = label;
        this.textValue = textValue;
        activate();
    }

    @Override
    public void bind() {
        if (BindingLog.log.isDebugEnabled()) {
            BindingLog.log.debug(MessageFormat.format("Binding JLabel {0} to property {1}",
                    this.label.getName(), this.textValue));
        }
        // push the initial value
        setLabelText(this.textValue.getValue());
        // Listening starts only after the initial push through setLabelText, which shows a null
        // value as an empty label.
        this.textValue.addListener(this);
    }

    @Override
    public void unbind() {
        if (BindingLog.log.isDebugEnabled()) {
            BindingLog.log.debug(MessageFormat.format("Unbinding JLabel {0} from property {1}",
                    this.label.getName(), this.textValue));
        }
        this.textValue.removeListener(this);
    }

    public void onPropertyChanged(ObservableValue<? extends String> observable, String oldValue, String newValue) {
        setLabelText(newValue);
    }

    /**
     * Null becomes the empty string, and setText is skipped when the label already shows the same
     * text.
     */
    protected void setLabelText(String text) {
        if (text == null) {
            text = "";
        }
        if (!text.equals(this.label.getText())) {
            this.label.setText(text);
        }
    }

    public void changed(ObservableValue observable, Object oldValue, Object newValue)
    {
        // Raw-typed implementation of changed that casts both values to String and forwards them.
        onPropertyChanged(observable, (String) oldValue, (String) newValue);
    }
}
