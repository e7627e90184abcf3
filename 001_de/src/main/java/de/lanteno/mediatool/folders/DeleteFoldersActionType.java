/*
 * Action type whose default binding is DeleteFoldersAction, so injecting this interface yields
 * that class.
 */
package de.lanteno.mediatool.folders;

import de.lanteno.mixins.binding.DefaultImplementation;

import javax.swing.Action;

@DefaultImplementation(value = DeleteFoldersAction.class)
public interface DeleteFoldersActionType extends Action
{
}
