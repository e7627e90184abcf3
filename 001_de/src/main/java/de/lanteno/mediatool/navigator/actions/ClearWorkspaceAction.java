package de.lanteno.mediatool.navigator.actions;

import javax.swing.Action;

import de.lanteno.mixins.binding.Binding2;

@Binding2(implementation = ClearWorkspaceActionImpl.class)
public interface ClearWorkspaceAction extends Action {
}
