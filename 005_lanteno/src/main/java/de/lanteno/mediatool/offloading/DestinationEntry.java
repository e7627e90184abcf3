/*
 * Holds the state of one destination row in the offloading dialog: the bound destination property,
 * the row key used to find its form row, the row's panel, whether the row can be removed or is the
 * primary row, a visibility flag and the row's validation result.
 */
package de.lanteno.mediatool.offloading;

import de.lanteno.content.Folder;
import de.lanteno.mediatool.validation.ValidationResult;

import javafx.beans.property.ObjectProperty;

import javax.swing.JComponent;

class DestinationEntry {

	private final ObjectProperty<Folder> destination;
	private final String key;
	private final JComponent panel;
	private final boolean removable;
	private final boolean primary;
	/**
	 * Set by the dialog to whether the row is currently shown.
	 */
	private boolean checked;
	private ValidationResult status;

	DestinationEntry(ObjectProperty<Folder> destination, String key, JComponent panel,
			boolean removable, boolean primary) {
		this.destination = destination;
		this.key = key;
		this.panel = panel;
		this.removable = removable;
		this.primary = primary;
	}

	public ObjectProperty<Folder> getDestination() {
		return this.destination;
	}

	public String getKey() {
		return this.key;
	}

	JComponent getPanel() {
		return this.panel;
	}

	boolean isRemovable() {
		return this.removable;
	}

	boolean isPrimary() {
		return this.primary;
	}

	public boolean isChecked() {
		return this.checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	ValidationResult getStatus() {
		return this.status;
	}

	/**
	 * A null result is ignored, so a result that was already assigned is kept.
	 */
	void setStatus(ValidationResult status) {
		if (status != null) {
			this.status = status;
		}
	}

}
