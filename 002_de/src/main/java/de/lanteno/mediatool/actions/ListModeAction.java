/*
 * A rename action binding whose default implementation is DefaultListModeAction.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.mixins.binding.DefaultImplementation;

@DefaultImplementation(DefaultListModeAction.class)
public interface ListModeAction extends RenameAction {

}
