/*
 * ButtonEnablement whose OK and Apply states are set directly instead of being derived from other
 * observables; any value not set stays false.
 */
package de.lanteno.swing.dialog;

import javafx.beans.property.BooleanProperty;

public class FixedButtonEnablement extends ButtonEnablement {

	public FixedButtonEnablement() {

	}

	public FixedButtonEnablement(boolean okEnabled) {
		setOkEnabled(okEnabled);
	}

	public FixedButtonEnablement(boolean okEnabled, boolean applyEnabled) {
		setOkEnabled(okEnabled);
		setApplyEnabled(applyEnabled);
	}

	/**
	 * The property lookup creates the settable property first if it is missing, so these
	 * constructors always set a SimpleBooleanProperty.
	 */
	public void setOkEnabled(boolean value) {
		if (okEnabledProperty() instanceof BooleanProperty) {
			((BooleanProperty) okEnabledProperty()).set(value);
		} else {
			throw new UnsupportedOperationException("Cannot set value on an observable");
		}
	}

	public void setApplyEnabled(boolean value) {
		if (applyEnabledProperty() instanceof BooleanProperty) {
			((BooleanProperty) applyEnabledProperty()).set(value);
		} else {
			throw new UnsupportedOperationException("Cannot set value on an observable");
		}
	}

}
