package de.lanteno.mediatool.chooser;

import de.lanteno.inject.binding.DefaultImplementation;

import javax.swing.Action;

/**
 * Names DeleteFoldersAction as the implementation injected for this interface by default.
 */
@DefaultImplementation(implementation = DeleteFoldersAction.class)
public interface DeleteAction extends Action { }
