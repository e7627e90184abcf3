package de.lanteno.mediatool.actions;

import javax.swing.Action;

import de.lanteno.mixins.binding.DefaultImplementation;

/**
 * The browser's "open" action for a selection; the injector creates {@link OpenDetailAction} for it.
 */
@DefaultImplementation(value = OpenDetailAction.class)
public interface ImplementedActionBinding extends Action {
}
