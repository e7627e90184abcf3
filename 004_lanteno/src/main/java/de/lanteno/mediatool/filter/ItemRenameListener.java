/*
 * Callback notified after a rename, with the file before and after the move.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.storage.MediaFile;

public interface ItemRenameListener {

	public void itemRenamed(MediaFile oldItem, MediaFile newItem);
	
}
