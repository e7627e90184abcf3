package de.lanteno.swing.dialog;

import javafx.beans.property.SimpleBooleanProperty;

/**
 * A dialog's button state that follows one flag: the OK button is enabled while the state is
 * active.
 */
public class BusyState extends ButtonEnablement {

	private final SimpleBooleanProperty active;

	public BusyState(boolean active) {
		this(new SimpleBooleanProperty(active));
	}

	private BusyState(SimpleBooleanProperty active) {
		super(active, null);
		this.active = active;
	}

	public void setActive(boolean active) {
		this.active.set(active);
	}
}
