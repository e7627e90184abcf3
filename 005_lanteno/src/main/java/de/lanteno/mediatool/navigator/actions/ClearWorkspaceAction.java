package de.lanteno.mediatool.navigator.actions;

import de.lanteno.injection.annotations.Binding;

import javax.swing.Action;

/**
 * The Binding annotation ties this action interface to ClearWorkspaceActionImpl.
 */
@Binding(implementedBy=ClearWorkspaceActionImpl.class)
public interface ClearWorkspaceAction extends Action {
}
