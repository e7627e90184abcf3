/*
 * The open file action binding; its default implementation is DefaultOpenFileAction.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.mixins.binding.DefaultImplementation;

import javax.swing.Action;

@DefaultImplementation(DefaultOpenFileAction.class)
public interface OpenFileAction extends Action {
}
