package de.lanteno.mediatool.navigator.actions;

import de.lanteno.injection.annotations.Binding;

import javax.swing.Action;

/**
 * Removes a workspace.
 */
@Binding(implementedBy=RemoveFromViewActionImpl.class)
public interface RemoveFromViewAction extends Action {
}
