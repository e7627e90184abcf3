/*
 * Action type whose default implementation, per its binding annotation, is
 * RemoveOthersFromViewActionImpl.
 */
package de.lanteno.mediatool.navigator.actions;

import de.lanteno.mixins.binding.DefaultImplementation;

import javax.swing.Action;

@DefaultImplementation(value = RemoveOthersFromViewActionImpl.class)
public interface RemoveOthersFromViewAction extends Action {
}
