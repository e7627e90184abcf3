/*
 * Declares the Swing action for removing all other volumes, which binds by default to
 * RemoveOthersActionImpl.
 */
package de.lanteno.mediatool.navigator.actions;

import javax.swing.Action;

import de.lanteno.mixins.binding.DefaultImplementation;

@DefaultImplementation(value = RemoveOthersActionImpl.class)
public interface RemoveOthersAction extends Action {
}
