/*
 * Holds the state of one destination field in the offloading dialog: the folder property it edits,
 * its form row name, the panel shown in the row, whether it is removable or primary, whether it is
 * currently shown, and the validator that reports its messages.
 */
package de.lanteno.mediatool.offload;

import de.lanteno.mediatool.validation.FieldValidator;
import de.lanteno.content.Folder;

import javafx.beans.property.ObjectProperty;

import javax.swing.JComponent;

class DestinationRow {
	private final ObjectProperty<Folder> property;
	private final String name;
	private final JComponent panel;
	private final boolean removable;
	private final boolean primary;
	private boolean enabled;
	private FieldValidator validator;

	DestinationRow(ObjectProperty<Folder> property, String name,
	        JComponent panel, boolean removable, boolean primary) {
		this.property = property;
		this.name = name;
		this.panel = panel;
		this.removable = removable;
		this.primary = primary;
	}

	public ObjectProperty<Folder> getProperty() {
		return property;
	}

	public String getName() {
		return name;
	}

	JComponent getPanel() {
		return panel;
	}

	boolean isRemovable() {
		return removable;
	}

	boolean isPrimary() {
		return primary;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	FieldValidator getValidator() {
		return validator;
	}

	/**
	 * A null argument is ignored, so once a validator is set this method can't clear it.
	 */
	void setValidator(FieldValidator validator) {
		if (validator != null) {
			this.validator = validator;
		}
	}
}
