package de.lanteno.mediatool.actions;

import de.lanteno.inject.binding.ImplementedBy;

import javax.swing.Action;

@ImplementedBy(DefaultRenameAction.class)
public interface RenameAction extends Action {

}
