/*
 * Drops a closed player dialog from the manager's open-dialog map, using the key the manager
 * stored it under. The next open for that file then builds a new dialog instead of reusing the
 * closed one.
 */
package de.lanteno.mediatool;

import de.lanteno.content.RegularFile;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Listens for dialog closing and updates our internal cache.
 */
class PlayerDialogCloseListener extends WindowAdapter {

  final RegularFile file;
  final Object fileRef;
  final PlayerDialogManager manager;

  PlayerDialogCloseListener(PlayerDialogManager manager, RegularFile file, Object fileReference) {
    this.file = file;
    this.fileRef = fileReference;
    this.manager = manager;
  }

  @Override
  public void windowClosed(WindowEvent e) {
    manager.logger.debug("closed player dialog for {}", file);
    manager.openDialogs.remove(fileRef);
  }

}
