package de.lanteno.mediatool.navigator.actions;

import de.lanteno.mixins.binding.DefaultImplementation;

import javax.swing.Action;

/**
 * Removes a workspace.
 */
@DefaultImplementation(value = RemoveFromViewActionImpl.class)
public interface RemoveFromViewAction extends Action {
}
