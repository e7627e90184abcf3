package de.lanteno.mediatool.folders;

import de.lanteno.mixins.binding.Binding2;

import javax.swing.Action;

/**
 * Action type bound to DeleteFoldersAction through the annotation.
 */
@Binding2(action = DeleteFoldersAction.class)
public interface DeleteFoldersActionType extends Action
{
}
