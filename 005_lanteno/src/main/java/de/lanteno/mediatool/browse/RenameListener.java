package de.lanteno.mediatool.browse;

import de.lanteno.vfs.MediaItem;

/**
 * Receives successful renames from ItemRenamer; each renamer holds at most one listener.
 */
public interface RenameListener
{
	/**
	 * Called immediately after a rename.
	 *
	 * @param oldItem
	 *            The entry state before the rename.
	 *
	 * @param newItem
	 *            the new entry incl. rename.
	 */
	public void itemRenamed(MediaItem oldItem, MediaItem newItem);
}
