package de.lanteno.mediatool.actions;

import de.lanteno.annotations.binding.ImplementedBy;

import javax.swing.Action;

/**
 * Names AddFilesAction as the implementation bound to this interface.
 */
@ImplementedBy(value=AddFilesAction.class)
public interface AddToWorkspaceAction extends Action     {}
