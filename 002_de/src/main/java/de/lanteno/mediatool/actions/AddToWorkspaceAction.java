/*
 * The action type for adding to the workspace; the annotation names AddFilesAction as its default
 * implementation.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.mixins.binding.DefaultImplementation;

import javax.swing.Action;

@DefaultImplementation(value=AddFilesAction.class)
public interface AddToWorkspaceAction extends Action     {}
