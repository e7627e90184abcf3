/*
 * Declares the Swing action for removing a volume from the view, which binds by default to
 * RemoveFromViewActionImpl.
 */
package de.lanteno.mediatool.navigator.actions;

import javax.swing.Action;

import de.lanteno.mixins.binding.DefaultImplementation;

@DefaultImplementation(value = RemoveFromViewActionImpl.class)
public interface RemoveFromViewAction extends Action {
}
