/*
 * Action interface for editing one marker, bound by default to EditMarkerActionImpl through its
 * annotation.
 */
package de.lanteno.mediatool.dialogs;

import de.lanteno.mixins.binding.DefaultImplementation;

import javax.swing.Action;

@DefaultImplementation(de.lanteno.mediatool.dialogs.EditMarkerActionImpl.class)
public interface EditMarkerAction extends Action {
}
