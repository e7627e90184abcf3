/*
 * Marks DeleteFoldersAction as the default implementation of this Swing Action type.
 */
package de.lanteno.mediatool.folders;

import de.lanteno.mixins.binding.DefaultImplementation;

import javax.swing.Action;

@DefaultImplementation(DeleteFoldersAction.class)
public interface FolderActionBinding extends Action {

}
