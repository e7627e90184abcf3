/*
 * Callback with the old file and its new target after a rename.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.content.RegularFile;

public interface RenameListener {
  void itemRenamed(RegularFile item, RegularFile newName);
}
