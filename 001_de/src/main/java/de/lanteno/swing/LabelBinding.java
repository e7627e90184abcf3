/*
 * Keeps a JLabel's text in step with an ObservableValue<String>. onBind copies the current value
 * and then subscribes, and onUnbind unsubscribes. Each change arrives through changed and
 * applyValue at updateText.
 */
package de.lanteno.swing;

import java.text.MessageFormat;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import javax.swing.JLabel;

/**
 * Data binding for a {@link JLabel}.
 */
public class LabelBinding extends ComponentBinding implements ChangeListener<String> {

	private final JLabel label;
	private final ObservableValue<String> observable;

	protected LabelBinding(JLabel label, ObservableValue<String> property) {
		super(label);
		this.label = label;
		this.observable = property;

		init();
	}

	@Override
	public void onBind() {
		if (Bindings2.LOG.isDebugEnabled()) {
			Bindings2.LOG.debug(MessageFormat.format("Binding JLabel {0} to property {1}", label.getName(), observable));
		}
		// The current value is applied before the listener is added, so the label is right even if
		// the value never changes.
		final String newValue = observable.getValue();
		updateText(newValue);
		observable.addListener(this);
	}

	@Override
	public void onUnbind() {
		if (Bindings2.LOG.isDebugEnabled()) {
			Bindings2.LOG.debug(MessageFormat.format("Unbinding JLabel {0} from property {1}", label.getName(), observable));
		}
		observable.removeListener(this);
	}

	public void applyValue(final ObservableValue<? extends String> observable, final String oldValue,
			final String newValue) {
		updateText(newValue);
	}

	protected void updateText(final String newValue) {
		String text = newValue;
		// A null value shows as an empty label. setText runs only when the text differs, so
		// repeated equal values cause no label update.
		if (text == null) {
			text = "";
		}
		if (!text.equals(label.getText())) {
			label.setText(text);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void changed(javafx.beans.value.ObservableValue<? extends String> property_, String oldValue, String newValue) {
		applyValue((ObservableValue<? extends String>) property_, oldValue, newValue);
	}
}
