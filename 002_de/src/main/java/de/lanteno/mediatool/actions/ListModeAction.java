package de.lanteno.mediatool.actions;

import de.lanteno.inject.binding.ImplementedBy;

@ImplementedBy(DefaultListModeAction.class)
public interface ListModeAction extends RenameAction {

}
