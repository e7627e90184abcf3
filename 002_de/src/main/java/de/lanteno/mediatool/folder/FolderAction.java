package de.lanteno.mediatool.folder;

import javax.swing.Action;

import de.lanteno.annotations.inject.ImplementedBy;

/**
 * Requests for this interface are served by DeleteFoldersAction.
 */
@ImplementedBy(DeleteFoldersAction.class)
public interface FolderAction extends Action {
}
