/*
 * Marker action type that names ClearWorkspaceActionImpl as its default implementation for the
 * binding annotation.
 */
package de.lanteno.mediatool.navigator.actions;

import de.lanteno.mixins.binding.DefaultImplementation;

import javax.swing.Action;

@DefaultImplementation(value = ClearWorkspaceActionImpl.class)
public interface ClearWorkspaceAction extends Action {
}
