/*
 * Holds two observable booleans that decide whether a dialog's OK and Apply buttons are enabled;
 * ButtonDialog binds its buttons to them. A missing value is created on first access as a settable
 * property that starts at false, so a default instance disables both buttons.
 */
package de.lanteno.swing.dialog;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableBooleanValue;

public class ButtonEnablement {

	/**
	 * Enables each button only while it is enabled in both a and b, and the result follows their
	 * changes. Any missing value in a or b is created here as false.
	 */
	public static ButtonEnablement and(ButtonEnablement a, ButtonEnablement b) {
		return new ButtonEnablement(
				Bindings.and(a.okEnabledProperty(), b.okEnabledProperty()), Bindings.and(
						a.applyEnabledProperty(), b.applyEnabledProperty()));
	}

	private ObservableBooleanValue okEnabled;
	private ObservableBooleanValue applyEnabled;

	public ButtonEnablement() {

	}

	public ButtonEnablement(ObservableBooleanValue okEnabled, ObservableBooleanValue applyEnabled) {
		this.okEnabled = okEnabled;
		this.applyEnabled = applyEnabled;
	}

	public boolean isOkEnabled() {
		return okEnabledProperty().getValue();
	}

	public ObservableBooleanValue okEnabledProperty() {
		// Lazy creation means every call returns the same instance.
		if (okEnabled == null) {
			okEnabled = new SimpleBooleanProperty(this, "okEnabled", false);
		}
		return okEnabled;
	}

	public boolean isApplyEnabled() {
		return applyEnabledProperty().getValue();
	}

	public ObservableBooleanValue applyEnabledProperty() {
		if (applyEnabled == null) {
			applyEnabled = new SimpleBooleanProperty(this, "applyEnabled", false);
		}
		return applyEnabled;
	}

}
