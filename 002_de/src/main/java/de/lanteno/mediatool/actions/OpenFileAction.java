package de.lanteno.mediatool.actions;

import de.lanteno.inject.binding.ImplementedBy;

import javax.swing.Action;

@ImplementedBy(DefaultOpenFileAction.class)
public interface OpenFileAction extends Action {
}
