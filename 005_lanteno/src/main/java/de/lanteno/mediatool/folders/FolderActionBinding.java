package de.lanteno.mediatool.folders;

import de.lanteno.inject.binding.ImplementedBy;

import javax.swing.Action;

/**
 * Injection binds this interface to DeleteFoldersAction by default.
 */
@ImplementedBy(DeleteFoldersAction.class)
public interface FolderActionBinding extends Action {

}
