package de.lanteno.mediatool.navigator.actions;

import javax.swing.Action;

import de.lanteno.mixins.binding.Binding2;

@Binding2(implementation = RemoveFromViewActionImpl.class)
public interface RemoveFromViewAction extends Action {
}
