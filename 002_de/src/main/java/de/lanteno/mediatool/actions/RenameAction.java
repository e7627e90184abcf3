/*
 * The rename action binding; its default implementation is DefaultRenameAction.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.mixins.binding.DefaultImplementation;

import javax.swing.Action;

@DefaultImplementation(DefaultRenameAction.class)
public interface RenameAction extends Action {

}
