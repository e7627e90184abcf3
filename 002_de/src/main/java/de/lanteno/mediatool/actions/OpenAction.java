/*
 * The open action binding; its default implementation is DefaultOpenAction.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.mixins.binding.DefaultImplementation;

import javax.swing.Action;

@DefaultImplementation(DefaultOpenAction.class)
public interface OpenAction extends Action {
}
