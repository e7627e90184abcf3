package de.lanteno.swing;

import javax.swing.MutableComboBoxModel;

/**
 * @param <T> the type of the combo box objects
 */
public interface ObservableComboModel<T> extends ObservableListModel<T>, Iterable<T>, MutableComboBoxModel<T> {

	/**
	 * Refill and initialize the model
	 */
	public void refresh();

	/**
	 * Reset the model
	 */
	public void reset();
	
}
