package de.lanteno.swing;

/**
 * Serves as a source for {@link CellEditingListener}s. Supports editor cancellation.
 * 
 * 
 */
public interface CellEditorSource
{
	/**
	 * Cancels editing.
	 */
	public abstract void cancelEditing();

	/**
	 * Adds a listener that is notified on finished editing.
	 * 
	 * @param listener
	 *            listener to notify on finished editing
	 */
	public abstract void addListener(CellEditingListener listener);

	/**
	 * Removes a previously added listener.
	 */
	public abstract void removeListener(CellEditingListener listener);

	/**
	 * @return the registered listeners
	 */
	public abstract CellEditingListener[] getListeners();
}
