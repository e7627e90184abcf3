/*
 * Receives the original file and its destination after ItemRenamer has copied an item under the
 * new name.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.content.RegularFile;

public interface RenameListener {
	public void itemRenamed(RegularFile origin, RegularFile dest);
}
