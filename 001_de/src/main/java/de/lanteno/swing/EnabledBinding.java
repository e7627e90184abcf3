/*
 * Mirrors a Boolean observable onto a Swing component's enabled state. onBind logs at debug level,
 * applies the current value unless it is null, and then subscribes. onUnbind removes the
 * subscription, and each later change goes from changed to applyValue.
 */
package de.lanteno.swing;

import java.text.MessageFormat;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import javax.swing.JComponent;

public class EnabledBinding extends ComponentBinding implements ChangeListener<Boolean> {

	private final JComponent component;
	private final ObservableValue<Boolean> observable;

	protected EnabledBinding(final JComponent component, final ObservableValue<Boolean> observable) {
		super(component);
		this.component = component;
		this.observable = observable;
		init();
	}

	@Override
	public void onBind() {
		if (Bindings2.LOG.isDebugEnabled()) {
			Bindings2.LOG.debug(MessageFormat.format("Binding enabled status of component {0} to observable {1}",
					component.getName(), observable.toString()));
		}
		// A null value leaves the component's enabled state as it was when binding started.
		if (observable.getValue() != null){
			component.setEnabled(observable.getValue());
		}

		observable.addListener(this);
	}

	@Override
	public void onUnbind() {
		if (Bindings2.LOG.isDebugEnabled()) {
			Bindings2.LOG.debug(MessageFormat.format("Unbinding enabled status of component {0} from observable {1}",
					component.getName(), observable.toString()));
		}
		observable.removeListener(this);
	}

	public void applyValue(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
		// Reads the bound observable's current value and ignores the listener arguments.
		component.setEnabled(this.observable.getValue());
	}

	@Override
	public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
		applyValue(observable, oldValue, newValue);
	}
}
