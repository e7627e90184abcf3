package de.lanteno.swing;

import java.util.EventListener;

import javax.swing.event.ChangeEvent;

/**
 * Notifies interested parties of finished cell editing.
 * 
 * 
 */
public interface CellEditingListener extends EventListener
{
	/**
	 * Notifies listener of finished editing. Invoked by the {@link CellEditorSource} the listener is registered on.
	 */
	public abstract void editingStopped(ChangeEvent e);
}
