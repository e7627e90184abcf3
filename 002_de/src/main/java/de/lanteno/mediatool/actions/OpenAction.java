package de.lanteno.mediatool.actions;

import de.lanteno.inject.binding.ImplementedBy;

import javax.swing.Action;

@ImplementedBy(DefaultOpenAction.class)
public interface OpenAction extends Action {
}
