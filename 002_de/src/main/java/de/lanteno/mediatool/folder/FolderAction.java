/*
 * Marks folder actions as Swing actions, with DeleteFoldersAction bound as the default
 * implementation.
 */
package de.lanteno.mediatool.folder;

import javax.swing.Action;

import de.lanteno.mixins.binding.DefaultImplementation;

@DefaultImplementation(DeleteFoldersAction.class)
public interface FolderAction extends Action {
}
