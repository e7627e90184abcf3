/*
 * Declares the Swing action for clearing the workspace, which binds by default to
 * ClearWorkspaceActionImpl.
 */
package de.lanteno.mediatool.navigator.actions;

import javax.swing.Action;

import de.lanteno.mixins.binding.DefaultImplementation;

@DefaultImplementation(value = ClearWorkspaceActionImpl.class)
public interface ClearWorkspaceAction extends Action {
}
