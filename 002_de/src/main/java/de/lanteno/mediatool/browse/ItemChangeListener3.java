package de.lanteno.mediatool.browse;

// Notified when the current item changes; carries no details about the change.
public interface ItemChangeListener3 {
	/**
	 * Called on the EDT after the shown item changes, including a change to no item.
	 */
	void itemChanged();
}
